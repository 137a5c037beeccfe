package io.oblevik.core.license.domain.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A license: its details and the validity checks on them. getString is the text the signature is
 * made over.
 */
@Getter
@ToString
@EqualsAndHashCode
public class License {

  private final LicenseDetails details;

  public License(Date validFrom, Date validTo, String licenseNumber, String licensee,
      Integer permittedCpuCores, String specialConditions) {
    this.details = new LicenseDetails(validFrom, validTo, licenseNumber, licensee, permittedCpuCores, specialConditions);
  }

  public String getString() {
    return details.getDetailsAsKeyValueString();
  }

  public boolean isActive() {
    return details.isActive();
  }

  public boolean isExpired() {
    return details.isExpired();
  }
}
