package pl.dormezo.mpp.ui.extension;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

/**
 * Builds and holds the extension components of one area, keyed by component id.
 */
interface ExtensionAreaComponentProvider {

    <T extends ExtensionComponentDetails> List<T> getExtensionComponents();

    Set<String> getExtensionKeys();

    <T extends ExtensionComponentDetails> Optional<T> getExtensionComponent(String componentId);

    /**
     * Returns true if the property (without the area prefix) was resolved.
     */
    boolean addExtensionProperty(String property, String value);

    Map<String, ValidationResult> validate();

    void removeComponent(String componentId);
}
