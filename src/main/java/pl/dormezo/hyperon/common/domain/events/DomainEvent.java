package pl.dormezo.hyperon.common.domain.events;

/**
 * Base of the events the domain publishes.
 */
public abstract class DomainEvent {
}
