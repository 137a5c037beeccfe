/*
 * Outbound port through which the license domain hands its domain events to a publisher.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.events.LicenseDomainEvent;

import javax.validation.constraints.NotNull;

public interface LicenseEventPublisher {
    void publish(@NotNull LicenseDomainEvent domainEvent);
}
