/*
 * A sub-checkbox under an element's checkbox that decides whether elements missing from the
 * snapshot are removed. Its state becomes one CanDeleteElementsConfigurationItem. No predicate is
 * set, so parent changes only enable or disable it and never change its value.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.ui.CheckBox;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.ui.Messages;

final class RemoveElementsComponent extends CheckBoxedElementComponent {

    RemoveElementsComponent(CheckBox parentCheckbox, boolean initialValue) {
        super(Messages.message("snapshot.element.export.removeElementsNotInSnapshot.label"), initialValue, parentCheckbox);
        setToolTip(Messages.message("snapshot.element.export.removeElementsNotInSnapshot.tooltip"));
    }

    @Override
    public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
        // Reads the value at call time. A disabled checkbox still reports the value it last held.
        return ImmutableList.of(new CanDeleteElementsConfigurationItem(isSubChecked()));
    }
}
