package pl.dormezo.mpp.ui.extension.component.url;

/**
 * Gives the value of a URL placeholder, e.g. "id" in "/p/{id}"; null when there is none.
 */
@FunctionalInterface
public interface UrlActionContextValueProvider {

    String getValue(String key);
}
