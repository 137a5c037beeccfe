package pl.dormezo.mpp.ui.extension;

/**
 * Kinds of extension components; the key is the part of the area property naming the component.
 */
public enum ExtensionComponent {
    BUTTON("button"),
    COLUMN("column"),
    LABEL("label");

    private final String propertyKey;

    ExtensionComponent(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyKey() {
        return propertyKey;
    }
}
