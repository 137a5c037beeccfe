/*
 * Signals that a region has no such version in a profile; the message comes from the caller, and
 * region code, version number and profile code are kept as separate strings for reading back.
 */
package pl.dormezo.mpp.exception.region;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class RegionVersionNotFoundException extends OblevikRuntimeException {
  private static final long serialVersionUID = -2548350412953031031L;

  private final String regionCode;
  private final String versionNumber;
  private final String profileCode;

  public RegionVersionNotFoundException(String regionCode, String versionNumber, String profileCode, String msg) {
    super(msg);
    this.regionCode = regionCode;
    this.versionNumber = versionNumber;
    this.profileCode = profileCode;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public String getVersionNumber() {
    return versionNumber;
  }

  public String getProfileCode() {
    return profileCode;
  }
}
