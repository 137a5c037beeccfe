/*
 * A vertical panel topped by the element's checkbox, which starts checked. Configuration
 * sub-components are appended below it in the order added. getConfigurationItems gathers their
 * items in that same order. It does not consult isChecked, so the caller decides whether an
 * unchecked element counts.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.ui.Messages;

public final class ElementConfigurationComponent extends CustomComponent {

    private final VerticalLayout rootLayout;
    private final CheckBox checkBox;
    private final List<AbstractConfigCustomComponent> extraConfigComponents;

    ElementConfigurationComponent(SnapshotElement element) {
        rootLayout = new VerticalLayout();
        extraConfigComponents = new ArrayList<>();
        checkBox = createCheckBox(element);

        rootLayout.addComponent(checkBox);
        setCompositionRoot(rootLayout);
    }

    void addConfiguration(AbstractConfigCustomComponent configurationComponent) {
        extraConfigComponents.add(configurationComponent);
        rootLayout.addComponent(configurationComponent);
    }

    private CheckBox createCheckBox(SnapshotElement element) {
        // The caption key is built from the element's lowercased toString; for an enum constant
        // whose toString is its name, PROFILE gives snapshot.element.profile.
        CheckBox elementCheckBox = new CheckBox(Messages.message("snapshot.element." + element.toString().toLowerCase()));
        // The element is stored on the checkbox, so code that holds only the checkbox can tell
        // which element it stands for.
        elementCheckBox.setData(element);
        elementCheckBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Set before any sub-component registers a listener, so no listener sees this initial
        // value and sub-components start enabled.
        elementCheckBox.setValue(true);
        return elementCheckBox;
    }

    public boolean isChecked() {
        return checkBox.getValue();
    }

    /**
     * Flattens each sub-component's item list into one list, keeping the order in which the
     * sub-components were added.
     */
    public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
        return extraConfigComponents.stream()
                .map(ConfigurableComponent::getConfigurationItems)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
