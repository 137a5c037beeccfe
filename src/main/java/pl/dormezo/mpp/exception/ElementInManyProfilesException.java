/*
 * Reports that one snapshot element with a given code sits in several profiles; no message is
 * passed to the superclass, and the constructor itself does not enforce the two-profile minimum
 * declared on profiles.
 */
package pl.dormezo.mpp.exception;

import javax.validation.constraints.Size;

import pl.dormezo.mpp.snapshot.SnapshotElement;

public class ElementInManyProfilesException extends IllegalStateException {

  private final SnapshotElement element;
  private final String code;
  private final String[] profiles;

  public ElementInManyProfilesException(SnapshotElement element, String code, @Size(min = 2) String... profiles) {
    this.element = element;
    this.code = code;
    this.profiles = profiles;
  }

  public SnapshotElement getElement() {
    return element;
  }

  public String getCode() {
    return code;
  }

  public String[] getProfiles() {
    return profiles;
  }
}
