/*
 * Outbound port returning the active signed license, or empty when there is none.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.Optional;

public interface FindActiveLicenseRepository {
    Optional<SignedLicense> findActive();
}
