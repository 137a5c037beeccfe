/*
 * Rejects a direct version change of alias codes, which may change only through their master
 * parameter; codes are joined with ", " and kept as a read-only view of the given set.
 */
package pl.dormezo.mpp.exception.parameter;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AliasRegionVersionChangeNotAllowedException extends RuntimeException {

  public final Set<String> codes;

  public AliasRegionVersionChangeNotAllowedException(Set<String> codes) {
    super("Changing version of the alias " + StringUtils.join(codes, ", ") + " is only possible as a consequence of changing the version of the master parameter.");
    this.codes = Collections.unmodifiableSet(codes);
  }
}
