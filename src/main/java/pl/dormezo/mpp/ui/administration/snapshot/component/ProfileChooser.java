/*
 * Wraps a Vaadin CheckBoxGroup of the given profile codes as the component's whole content.
 * Callers read the ticked codes back through getSelectedProfiles.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.ui.CheckBoxGroup;
import com.vaadin.ui.CustomComponent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.ui.Messages;

/**
 * Lets the user pick the profiles to export; the current profile starts selected.
 */
public class ProfileChooser extends CustomComponent {

    private final CheckBoxGroup<String> profiles;

    public ProfileChooser(List<String> profileCodes, String currentProfileCode) {
        profiles = new CheckBoxGroup<>(Messages.message("snapshot.element.export.profiles.label"), profileCodes);
        // With a null current profile, select is skipped, so every box starts unticked.
        if (currentProfileCode != null) {
            profiles.select(currentProfileCode);
        }
        setCompositionRoot(profiles);
    }

    public Set<String> getSelectedProfiles() {
        // Copies the selection into a new HashSet, so later ticks in the group do not change a set
        // already returned.
        return new HashSet<>(profiles.getSelectedItems());
    }
}
