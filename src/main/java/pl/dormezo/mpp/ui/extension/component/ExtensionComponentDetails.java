package pl.dormezo.mpp.ui.extension.component;

/**
 * Details of one extension component, filled property by property.
 */
public interface ExtensionComponentDetails {

    /**
     * Returns true if the property has been resolved by these details.
     */
    boolean resolve(String property, String value);

    ValidationResult validate();
}
