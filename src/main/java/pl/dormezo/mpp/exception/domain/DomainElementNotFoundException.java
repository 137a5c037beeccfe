/*
 * Not-found error for a domain element, built either from a numeric id or from a path within a
 * profile; only the matching field is kept, the other stays null.
 */
package pl.dormezo.mpp.exception.domain;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainElementNotFoundException extends OblevikRuntimeException {
  private static final String MISSING_DOMAIN_ID_EXCEPTION = "Missing domain element for id: %d";
  private static final String MISSING_DOMAIN_NAME_EXCEPTION = "Missing domain element for path: %s in profile: %s";

  private String path;
  private Integer id;

  public DomainElementNotFoundException(Integer id) {
    super(String.format(MISSING_DOMAIN_ID_EXCEPTION, id));
    this.id = id;
  }

  /**
   * The profile code only reaches the message text; no field or getter keeps it.
   */
  public DomainElementNotFoundException(String path, String profile) {
    super(String.format(MISSING_DOMAIN_NAME_EXCEPTION, path, profile));
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public Integer getId() {
    return id;
  }
}
