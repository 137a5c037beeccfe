/*
 * Adapts the JPA repository to the domain port that finds the license in force today, and maps the
 * stored entity to a SignedLicense.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import java.sql.Date;
import java.util.Calendar;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class FindActiveRepository implements FindActiveLicenseRepository {
    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    @Override
    public Optional<SignedLicense> findActive() {
        return licenseJPARepository.findActiveLicense(now())
                .map(licenseJPAMapper::mapToDomain);
    }

    /**
     * Builds the query date from the current local time truncated to midnight. A call at 15:42
     * passes 00:00:00.000 of the same day, so a license whose validFrom is later today does not
     * yet match.
     */
    private Date now() {
        Calendar c = resetTime(Calendar.getInstance());
        return new Date(c.getTimeInMillis());
    }

    private Calendar resetTime(Calendar c) {
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c;
    }
}
