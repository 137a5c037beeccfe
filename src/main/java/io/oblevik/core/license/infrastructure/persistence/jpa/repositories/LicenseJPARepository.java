/*
 * Spring Data repository over LicenseJPAEntity keyed by its integer id, adding the
 * license-specific lookups and a bulk delete.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import java.sql.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface LicenseJPARepository extends CrudRepository<LicenseJPAEntity, Integer> {
    /**
     * Matches rows that have no end date, whatever their start, or whose inclusive validFrom to
     * validTo range contains the given date. The Optional result expects at most one such row.
     */
    @Query(value = "select l from LicenseJPAEntity l where l.validTo IS NULL OR ?1 between validFrom and validTo")
    Optional<LicenseJPAEntity> findActiveLicense(Date now);

    @Modifying
    void deleteByIdIn(List<Integer> ids);

    Optional<LicenseJPAEntity> findByLicenseNumber(String licenseNumber);
}
