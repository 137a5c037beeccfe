// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

public class RegionCached {
  private final String regionCode;
  private final Integer versionId;
  private final String versionNumber;

  public RegionCached(String regionCode, Integer versionId, String versionNumber) {
    this.regionCode = regionCode;
    this.versionId = versionId;
    this.versionNumber = versionNumber;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public Integer getVersionId() {
    return versionId;
  }

  public String getVersionNumber() {
    return versionNumber;
  }
}
