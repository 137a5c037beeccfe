package pl.dormezo.hyperon.common.utils.resources;

import java.util.ResourceBundle;

/**
 * Resource bundle whose values have the type T, read by a {@link TypedResourceBundle.TypedControl}.
 */
public abstract class AbstractTypedResourceBundle<T> extends ResourceBundle {

    @SuppressWarnings("unchecked")
    public static <T> AbstractTypedResourceBundle<T> getTypedBundle(String baseName, TypedResourceBundle.TypedControl<T> control) {
        return (AbstractTypedResourceBundle<T>) ResourceBundle.getBundle(baseName, control);
    }
}
