/*
 * Converts between the domain SignedLicense and its XML form. mapToDomain flattens the signature
 * and each detail field into the SignedLicense constructor; mapFromDomain copies the domain
 * details into a fresh XmlLicenseDetails through setters, so the builder's checks do not run, then
 * wraps it with the signature.
 */
package io.oblevik.core.license.infrastructure.xml;

import io.oblevik.core.license.domain.model.LicenseDetails;
import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.NonNull;

import pl.dormezo.hyperon.common.infrastructure.DomainMapper;

public class XmlLicenseMapper implements DomainMapper<SignedLicense, XmlLicense> {
  @Override
  @NonNull
  public SignedLicense mapToDomain(@NonNull XmlLicense xmlLicense) {
    XmlLicenseDetails xmlLicenseDetails = xmlLicense.getLicenseDetails();
    // The first argument is null since the XML has nothing for it; arguments are positional, so
    // reordering here silently swaps same-typed values such as licenseNumber and licensee.
    return new SignedLicense(
        null,
        xmlLicense.getSignature(),
        xmlLicenseDetails.getValidFrom(),
        xmlLicenseDetails.getValidTo(),
        xmlLicenseDetails.getLicenseNumber(),
        xmlLicenseDetails.getLicensee(),
        xmlLicenseDetails.getPermittedCpuCores(),
        xmlLicenseDetails.getSpecialConditions()
    );
  }

  @Override
  @NonNull
  public XmlLicense mapFromDomain(@NonNull SignedLicense license) {
    LicenseDetails details = license.getDetails();
    XmlLicenseDetails xmlLicenseDetails = new XmlLicenseDetails();
    xmlLicenseDetails.setValidFrom(details.getValidFrom());
    xmlLicenseDetails.setValidTo(details.getValidTo());
    xmlLicenseDetails.setLicenseNumber(details.getLicenseNumber());
    xmlLicenseDetails.setLicensee(details.getLicensee());
    xmlLicenseDetails.setPermittedCpuCores(details.getPermittedCpuCores());
    xmlLicenseDetails.setSpecialConditions(details.getSpecialConditions());
    // Throws IllegalStateException if the domain signature is null.
    return new XmlLicense(
        license.getSignature(),
        xmlLicenseDetails
    );
  }
}
