/*
 * Implements the license domain's outbound event port on top of the shared infrastructure
 * publisher, so domain code never depends on that publisher directly.
 */
package io.oblevik.core.license.infrastructure;

import io.oblevik.core.license.domain.events.LicenseDomainEvent;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

import pl.dormezo.hyperon.common.infrastructure.events.DomainEventPublisher;

/**
 * Adapter passing each license event unchanged to the shared domain event publisher.
 */
@RequiredArgsConstructor
class LicenseEventPublisherImpl implements LicenseEventPublisher {
    /**
     * Injected through the constructor Lombok generates for this final field.
     */
    private final DomainEventPublisher domainEventPublisher;

    @Override
    public void publish(@NotNull LicenseDomainEvent domainEvent) {
        domainEventPublisher.publish(domainEvent);
    }
}
