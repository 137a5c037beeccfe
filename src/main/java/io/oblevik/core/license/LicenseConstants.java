/*
 * Holds the marker lines that open and close a license text block.
 */
package io.oblevik.core.license;

public class LicenseConstants {

  public static final String LICENSE_BEGIN_LINE = "---- BEGIN LICENSE ----";
  public static final String LICENSE_END_LINE = "---- END LICENSE ----";
}
