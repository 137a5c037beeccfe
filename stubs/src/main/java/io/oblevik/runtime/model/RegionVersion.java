// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

import java.util.Objects;

public class RegionVersion {
  private final Integer id;
  private final String region;
  private final String number;

  public RegionVersion(Integer id, String region, String number) {
    this.id = id;
    this.region = region;
    this.number = number;
  }

  public Integer getId() {
    return id;
  }

  public String getRegion() {
    return region;
  }

  public String getNumber() {
    return number;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RegionVersion && Objects.equals(id, ((RegionVersion) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return region + "@" + number + "#" + id;
  }
}
