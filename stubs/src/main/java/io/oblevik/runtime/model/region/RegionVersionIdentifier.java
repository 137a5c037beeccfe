// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model.region;

import java.util.Objects;

public class RegionVersionIdentifier {
  private final RegionIdentifier region;
  private final String version;
  private String description;
  private boolean overrideDescription;

  public RegionVersionIdentifier(String profileCode, String regionCode, String version) {
    this(new RegionIdentifier(profileCode, regionCode), version);
  }

  public RegionVersionIdentifier(RegionIdentifier region, String version) {
    this.region = region;
    this.version = version;
  }

  public RegionIdentifier getRegionIdentifier() {
    return region;
  }

  public String getProfileCode() {
    return region.getProfileCode();
  }

  public String getRegionCode() {
    return region.getRegionCode();
  }

  public String getVersion() {
    return version;
  }

  public String getDescription() {
    return description;
  }

  public boolean isOverrideDescription() {
    return overrideDescription;
  }

  public void shouldOverrideDescription(String description) {
    this.description = description;
    this.overrideDescription = true;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RegionVersionIdentifier && region.equals(((RegionVersionIdentifier) o).region)
        && Objects.equals(version, ((RegionVersionIdentifier) o).version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(region, version);
  }

  @Override
  public String toString() {
    return region + "@" + version;
  }
}
