/*
 * Builds the export configuration panel for one snapshot element. It makes an
 * ElementConfigurationComponent and stacks optional sub-components under its checkbox in a fixed
 * order: profile, name filters, session filter, then remove-elements. Each is added only when the
 * matching configuration item's appliesTo accepts the element. Every sub-component receives the
 * root checkbox so it can follow its state.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.ui.CheckBox;

import java.security.InvalidParameterException;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FromSessionFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;

public class ConfigurationComponentFactory {

    private static final boolean INITIAL_VALUE_REMOVE_NOT_IN_SNAPSHOT_DOMAIN = false;
    private static final boolean INITIAL_VALUE_REMOVE_NOT_IN_SNAPSHOT_FUNCTION = false;
    private static final boolean INITIAL_VALUE_REMOVE_NOT_IN_SNAPSHOT_PARAMETER = false;


    /**
     * CONTEXT is rejected with IllegalArgumentException before anything is built. The order of the
     * checks below is the top-to-bottom order of the sub-components, because each one is appended
     * to the root's vertical layout.
     */
    public ElementConfigurationComponent createComponentWithProperOrder(SnapshotElement element) {
        if (SnapshotElement.CONTEXT == element) {
            throw new IllegalArgumentException("Configuration component for " + element + " is not available");
        }
        ElementConfigurationComponent rootComponent = new ElementConfigurationComponent(element);
        CheckBox rootElementCheckbox = rootComponent.getCheckBox();

        if (element == SnapshotElement.PROFILE) {
            rootComponent.addConfiguration(new ProfileElementComponent(rootElementCheckbox));
        }
        if (StartWithCodeFilter.appliesTo(element)) {
            MultipleNameFiltersElementsComponent multipleNameFiltersElementsComponent = new MultipleNameFiltersElementsComponent(
                    rootElementCheckbox);
            rootComponent.addConfiguration(multipleNameFiltersElementsComponent);
        }
        if (FromSessionFilter.appliesTo(element)) {
            SessionElementComponent sessionElementComponent = new SessionElementComponent(rootElementCheckbox);
            rootComponent.addConfiguration(sessionElementComponent);
        }
        if (CanDeleteElementsConfigurationItem.appliesTo(element)) {
            // The initial value is looked up only when the remove component applies. If appliesTo
            // accepted any element other than FUNCTION, PARAM or DOMAIN, the lookup below would
            // throw and no component would be returned.
            RemoveElementsComponent removeElementsComponent = new RemoveElementsComponent(rootElementCheckbox, getInitialValueRemoveNotInSnapshot(element));
            rootComponent.addConfiguration(removeElementsComponent);
        }
        return rootComponent;
    }

    /**
     * Maps each supported element to its own constant, so defaults can differ per element. All
     * three are currently false, so the remove checkbox starts unchecked. Any other element throws
     * InvalidParameterException.
     */
    private boolean getInitialValueRemoveNotInSnapshot(SnapshotElement element) {
        switch (element) {
            case FUNCTION:
                return INITIAL_VALUE_REMOVE_NOT_IN_SNAPSHOT_FUNCTION;
            case PARAM:
                return INITIAL_VALUE_REMOVE_NOT_IN_SNAPSHOT_PARAMETER;
            case DOMAIN:
                return INITIAL_VALUE_REMOVE_NOT_IN_SNAPSHOT_DOMAIN;
            default:
                throw new InvalidParameterException("Operation not supported for snapshot element " + element);
        }
    }
}
