/*
 * Event naming, by id, the active license whose re-verification failed.
 */
package io.oblevik.core.license.domain.events;

import lombok.Data;

@Data
public final class ActiveLicenseVerificationFailedEvent extends LicenseDomainEvent {
    private final Integer licenseId;

}
