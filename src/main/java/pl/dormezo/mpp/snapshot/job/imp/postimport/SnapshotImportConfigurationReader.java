/*
 * Answers import options from the ImportConfiguration for each snapshot element type. It returns
 * false, or an empty profile set, when that type has no configuration entry, so callers never
 * handle an absent configuration.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.Collections;
import java.util.Set;

import lombok.AllArgsConstructor;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;

@AllArgsConstructor
class SnapshotImportConfigurationReader {
    private final ImportConfiguration configuration;

    /**
     * Profiles come only from the DOMAIN configuration.
     */
    Set<String> getProfiles() {
        return configuration.findConfigurationFor(SnapshotElement.DOMAIN)
                .map(FilterUtils::getProfiles)
                .orElse(Collections.emptySet());
    }

    boolean canForceDeleteFunction() {
        return isForceDeleteFor(SnapshotElement.FUNCTION);
    }

    boolean canForceDeleteParameter() {
        return isForceDeleteFor(SnapshotElement.PARAM);
    }

    boolean canForceDeleteFlow() {
        return isForceDeleteFor(SnapshotElement.FLOW);
    }

    /**
     * Force delete stays off unless the element's own configuration enables it.
     */
    private boolean isForceDeleteFor(SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::isForceDelete)
                .orElse(false);
    }

    /**
     * Searching within matrices is enabled if either the PARAM or the FUNCTION configuration
     * enables it; FUNCTION is consulted only when PARAM does not.
     */
    boolean canSearchWithinMatrix() {
        return canSearchWithinMatrixForElement(configuration, SnapshotElement.PARAM)
                || canSearchWithinMatrixForElement(configuration, SnapshotElement.FUNCTION);
    }

    private boolean canSearchWithinMatrixForElement(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::isSearchWithinMatrix)
                .orElse(false);
    }
}
