/*
 * Signals a region missing in a profile; callers supply the message text, and the region and
 * profile codes are kept separately for reading back.
 */
package pl.dormezo.mpp.exception.region;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class RegionNotFoundException extends OblevikRuntimeException {
  private static final long serialVersionUID = -1597136175021264352L;

  private final String regionCode;
  private final String profileCode;

  public RegionNotFoundException(String regionCode, String profileCode, String msg) {
    super(msg);
    this.regionCode = regionCode;
    this.profileCode = profileCode;
  }

  public String getRegionCode() {
    return regionCode;
  }

  public String getProfileCode() {
    return profileCode;
  }
}
