package io.oblevik.core.license.domain.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A license with the signature issued for it; the id is null until the license is stored.
 */
@Getter
@ToString(callSuper = true, exclude = "signature")
@EqualsAndHashCode(callSuper = true)
public class SignedLicense extends License {

  private final Integer id;
  private final byte[] signature;

  public SignedLicense(Integer id, byte[] signature, Date validFrom, Date validTo, String licenseNumber,
      String licensee, Integer permittedCpuCores, String specialConditions) {
    super(validFrom, validTo, licenseNumber, licensee, permittedCpuCores, specialConditions);
    this.id = id;
    this.signature = signature;
  }
}
