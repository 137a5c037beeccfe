/*
 * Holds the profile codes used to filter profiles, functions, params and domains, read through
 * FilterUtils.getProfiles. The constructor copies the given codes into the filter's own HashSet.
 * Later changes to the caller's set therefore do not reach the filter, and duplicate codes
 * collapse into one.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PROFILE;

import javax.validation.constraints.NotNull;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import lombok.ToString;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Filters elements by profiles.
 * Can be applied to profiles to export profiles with chosen codes
 * and for functions, params and domains to filter elements with profile assigned.
 */
@ToString
public class ProfileFilter implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO_SET = Collections.unmodifiableSet(
            EnumSet.of(PROFILE, FUNCTION, PARAM, DOMAIN)
    );

    @NotNull
    private final Set<String> selectedProfileCodes = new HashSet<>();

    public ProfileFilter(@NotNull Set<String> profileCodes) {
        // A null argument throws NullPointerException from addAll; an empty set gives a filter
        // with no codes.
        selectedProfileCodes.addAll(profileCodes);
    }

    @NotNull
    public Set<String> getProfilesToExport() {
        // Each call wraps the internal set in a new unmodifiable view, which callers can read but
        // not change.
        return Collections.unmodifiableSet(selectedProfileCodes);
    }

    @Override
    @NotNull
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return APPLIES_TO_SET.contains(snapshotElement);
    }
}
