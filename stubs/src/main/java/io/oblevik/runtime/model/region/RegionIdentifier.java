// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model.region;

import java.util.Objects;

public class RegionIdentifier {
  private final String profileCode;
  private final String regionCode;
  private String version;
  private String description;
  private boolean overrideDescription;

  public RegionIdentifier(String profileCode, String regionCode) {
    this.profileCode = profileCode;
    this.regionCode = regionCode;
  }

  public String getProfileCode() {
    return profileCode;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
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
    return o instanceof RegionIdentifier && Objects.equals(profileCode, ((RegionIdentifier) o).profileCode)
        && Objects.equals(regionCode, ((RegionIdentifier) o).regionCode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(profileCode, regionCode);
  }

  @Override
  public String toString() {
    return profileCode + "/" + regionCode;
  }
}
