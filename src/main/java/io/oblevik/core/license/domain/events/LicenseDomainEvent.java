package io.oblevik.core.license.domain.events;

import pl.dormezo.hyperon.common.domain.events.DomainEvent;

/**
 * Base class representing events in the license domain.
 * Extends DomainEvent for common functionality in event handling.
 */
public class LicenseDomainEvent extends DomainEvent {
}
