/*
 * Static readers that each pull one setting out of an ElementConfiguration by looking up a
 * configuration item by its class. A missing item gives a default: false for flags, and an empty
 * set for code prefixes, profiles and tags. Callers therefore never receive an absent value. The
 * class only groups these helpers and cannot be instantiated.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import java.util.Collections;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

public final class FilterUtils {

    private FilterUtils() {
        // Throws even when the constructor is reached through reflection.
        throw new IllegalStateException();
    }

    public static boolean isSessionExport(ElementConfiguration elementConfiguration) {
        // A configuration without a FromSessionFilter yields false, the same as one whose item
        // holds false.
        return elementConfiguration.getConfigurationItem(FromSessionFilter.class)
                .map(FromSessionFilter::isExportFromSession)
                .orElse(false);
    }

    public static Set<String> getStartWithCodeFilterValues(ElementConfiguration elementConfiguration) {
        // Returns the item's own prefix set when present; the default Collections.emptySet is
        // immutable, so callers must not try to add to it.
        return elementConfiguration.getConfigurationItem(StartWithCodeFilter.class)
                .map(StartWithCodeFilter::getCodePrefixes)
                .orElse(Collections.emptySet());
    }

    public static boolean isRemoveNotInSnapshot(ElementConfiguration elementConfiguration) {
        // Reads the CanDeleteElementsConfigurationItem flag; absence means elements missing from
        // the snapshot are not removed.
        return elementConfiguration.getConfigurationItem(CanDeleteElementsConfigurationItem.class)
                .map(CanDeleteElementsConfigurationItem::isShouldDelete)
                .orElse(false);
    }

    public static boolean isForceDelete(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(CanForceDeleteElementConfigurationItem.class)
                .map(CanForceDeleteElementConfigurationItem::isForce)
                .orElse(false);
    }

    public static boolean isOverrideImport(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(CanOverrideImportConfigurationItem.class)
                .map(CanOverrideImportConfigurationItem::isOverrideIfExists)
                .orElse(false);
    }

    public static Set<String> getProfiles(ElementConfiguration elementConfiguration) {
        // A present ProfileFilter returns a read-only view, so callers cannot alter the filter's
        // codes through this result.
        return elementConfiguration.getConfigurationItem(ProfileFilter.class)
                .map(ProfileFilter::getProfilesToExport)
                .orElse(Collections.emptySet());
    }

    public static boolean isSearchWithinMatrix(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(CanSearchWithinParametersMatrixConfigurationItem.class)
                .map(CanSearchWithinParametersMatrixConfigurationItem::isSearchWithin)
                .orElse(false);
    }

    public static Set<TagDto> getContainsTagsFilterValues(ElementConfiguration elementConfiguration) {
        // Returns the ContainsTagsFilter tags, or an immutable empty set when no such item exists.
        return elementConfiguration.getConfigurationItem(ContainsTagsFilter.class)
                .map(ContainsTagsFilter::getTags)
                .orElse(Collections.emptySet());
    }
}
