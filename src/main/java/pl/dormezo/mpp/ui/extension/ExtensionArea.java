package pl.dormezo.mpp.ui.extension;

/**
 * Screen areas that accept extensions; the key is the part of the property name after
 * "hyperon.extension.".
 */
public enum ExtensionArea {
    DOMAIN_ATTRIBUTE("domain.attribute"),
    SCHEDULE("schedule");

    private final String propertyKey;

    ExtensionArea(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyKey() {
        return propertyKey;
    }
}
