package io.oblevik.core.license.domain.events;

import java.util.List;

import lombok.Data;

@Data
public final class LicensesDeactivatedEvent extends LicenseDomainEvent {
    /**
     * Ids of the removed licenses.
     */
    private final List<Integer> licenseIds;
}
