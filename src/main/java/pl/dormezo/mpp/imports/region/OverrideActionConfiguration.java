/*
 * Immutable flags choosing whether imports overwrite existing regions and versions.
 */
package pl.dormezo.mpp.imports.region;

import lombok.Value;

@Value
class OverrideActionConfiguration {
    boolean overrideRegions;
    boolean overrideVersions;
}
