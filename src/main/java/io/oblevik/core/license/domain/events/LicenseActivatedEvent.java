/*
 * Event holding the saved license, published once activation verifies and stores it.
 */
package io.oblevik.core.license.domain.events;

import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.Data;

@Data
public final class LicenseActivatedEvent extends LicenseDomainEvent {
    private final SignedLicense license;

}
