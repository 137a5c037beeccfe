package pl.dormezo.mpp.mp.service.actions;

import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A scheduled action with the futures of its runs and of its time-out.
 */
@RequiredArgsConstructor
class SubmittedActionHandle<T> {

    @Getter
    private final SubmittedAction<T> submittedAction;
    @Getter
    private final ScheduledFuture<?> actionHandle;
    private final ScheduledFuture<?> onFailureHandle;

    Optional<ScheduledFuture<?>> getOnFailureHandle() {
        return Optional.ofNullable(onFailureHandle);
    }
}
