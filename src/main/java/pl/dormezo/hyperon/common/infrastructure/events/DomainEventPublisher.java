/*
 * Publishes domain events; the shared configuration implements it with Spring's event publisher.
 */
package pl.dormezo.hyperon.common.infrastructure.events;

import pl.dormezo.hyperon.common.domain.events.DomainEvent;

public interface DomainEventPublisher {

    void publish(DomainEvent event);
}
