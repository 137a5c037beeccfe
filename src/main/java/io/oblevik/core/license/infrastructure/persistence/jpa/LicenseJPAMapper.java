/*
 * Converts licenses between the domain SignedLicense and the JPA entity. The binary signature is
 * stored as Base64 text, and the license detail fields are copied one by one. mapToDomain passes
 * the fields to the SignedLicense constructor, while mapFromDomain reads them from getDetails(),
 * so both methods must list the same fields.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import javax.xml.bind.DatatypeConverter;

import lombok.NonNull;

import pl.dormezo.hyperon.common.infrastructure.DomainMapper;

public class LicenseJPAMapper implements DomainMapper<SignedLicense, LicenseJPAEntity> {

    @NonNull
    @Override
    public SignedLicense mapToDomain(@NonNull LicenseJPAEntity licenseEntity) {
        // The entity id is carried into the domain object, and parseBase64Binary turns the stored
        // text back into signature bytes; for example, "AQID" becomes {1, 2, 3}.
        return new SignedLicense(licenseEntity.getId(),
                DatatypeConverter.parseBase64Binary(licenseEntity.getSignature()),
                licenseEntity.getValidFrom(),
                licenseEntity.getValidTo(),
                licenseEntity.getLicenseNumber(),
                licenseEntity.getLicensee(),
                licenseEntity.getPermittedCpuCores(),
                licenseEntity.getSpecialConditions());
    }

    @NonNull
    @Override
    public LicenseJPAEntity mapFromDomain(@NonNull SignedLicense license) {
        // No id is copied onto the entity here, unlike mapToDomain, which reads one from it.
        LicenseJPAEntity licenseJPAEntity = new LicenseJPAEntity();
        // Base64 keeps the arbitrary signature bytes storable as a text column, and mapToDomain
        // reverses the encoding exactly.
        licenseJPAEntity.setSignature(DatatypeConverter.printBase64Binary(license.getSignature()));
        licenseJPAEntity.setValidFrom(license.getDetails().getValidFrom());
        licenseJPAEntity.setValidTo(license.getDetails().getValidTo());
        licenseJPAEntity.setLicenseNumber(license.getDetails().getLicenseNumber());
        licenseJPAEntity.setLicensee(license.getDetails().getLicensee());
        licenseJPAEntity.setPermittedCpuCores(license.getDetails().getPermittedCpuCores());
        licenseJPAEntity.setSpecialConditions(license.getDetails().getSpecialConditions());
        return licenseJPAEntity;
    }
}
