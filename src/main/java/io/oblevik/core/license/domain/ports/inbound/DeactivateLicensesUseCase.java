package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.core.license.domain.events.LicensesDeactivatedEvent;
import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import pl.dormezo.hyperon.common.domain.SelfValidating;

/**
 * Use case for deactivating licenses. This class handles the process of removing
 * licenses based on their IDs and publishes relevant events.
 */
@RequiredArgsConstructor
public class DeactivateLicensesUseCase {

    private final LicenseEventPublisher licenseEventPublisher;
    private final DeleteLicensesByIdRepository deleteLicensesByIdRepository;

    /**
     * Deactivates the licenses specified in the given command.
     *
     * @param command The command containing the list of license IDs to deactivate.
     */
    public void deactivate(@NotNull DeactivateLicensesUseCase.Command command) {
        List<Integer> ids = command.getIds();
        // Publishing the event after deletion, with the same id list, means no event is sent if
        // deletion throws.
        deleteLicensesByIdRepository.deleteAllById(ids);
        licenseEventPublisher.publish(new LicensesDeactivatedEvent(ids));
    }

    /**
     * Represents a command for deactivating licenses.
     */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Command extends SelfValidating<Command> {

        @NotNull
        @NotEmpty
        List<Integer> ids;

        public Command(List<Integer> ids) {
            this.ids = ids;
            // Rejects null or empty id lists at construction; duplicate ids are passed on as
            // given.
            this.validate();
        }
    }
}
