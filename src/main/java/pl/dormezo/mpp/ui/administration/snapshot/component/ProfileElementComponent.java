/*
 * Builds an element component from the base class, passing a context-export label, the flag true
 * and the parent checkbox. It reports its sub-checkbox state as one context-export configuration
 * item.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.ui.CheckBox;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContextExportConfiguration;
import pl.dormezo.mpp.ui.Messages;

/**
 * The sub-checkbox under profiles deciding whether the context definition is exported with them.
 */
final class ProfileElementComponent extends CheckBoxedElementComponent {

    ProfileElementComponent(CheckBox parentCheckbox) {
        super(Messages.message("snapshot.element.export.includeContext.label"), true, parentCheckbox);
    }

    @Override
    public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
        // The list holds exactly one item, built from isSubChecked, and Guava's ImmutableList
        // rejects later changes.
        return ImmutableList.of(new ContextExportConfiguration(isSubChecked()));
    }
}
