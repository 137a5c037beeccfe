/*
 * Builds an element component from the base class with a session label and a tooltip. It passes
 * false where the context component passes true, and reports its sub-checkbox state as one session
 * filter item.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.ui.CheckBox;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FromSessionFilter;
import pl.dormezo.mpp.ui.Messages;

/**
 * The sub-checkbox deciding whether elements are exported as changed in the user's work session.
 */
final class SessionElementComponent extends CheckBoxedElementComponent {

    SessionElementComponent(CheckBox parentCheckbox) {
        super(Messages.message("snapshot.element.export.fromSession.label"), false, parentCheckbox);
        // The tooltip is set after super returns, so the base constructor has already run.
        setToolTip(Messages.message("snapshot.element.export.fromSession.tooltip"));
    }

    @Override
    public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
        // Exactly one item is returned, a FromSessionFilter built from isSubChecked, inside an
        // immutable Guava list.
        return ImmutableList.of(new FromSessionFilter(isSubChecked()));
    }
}
