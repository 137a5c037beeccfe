package pl.dormezo.mpp.mp.service.actions;

import java.util.Collection;
import java.util.Date;

/**
 * Executes the stored actions of the codes it declares.
 */
public interface PersistentExecutor<T> {

    Collection<String> getActionCodes();

    Class<T> getInputClass();

    /** @return true on success */
    boolean execute(BasicActionDto<T> action);

    /** Called when an endOnSuccess action runs out of tries or time without success. */
    void onFailure(BasicActionDto<T> action);

    /** @return whether an action restored after a restart is scheduled again */
    default boolean onReSubmission(BasicActionDto<T> action, Date reCreated) {
        return true;
    }

    default boolean isActionInterruptable(String actionCode) {
        return false;
    }

    default boolean isOnFailureInterruptable(String actionCode) {
        return false;
    }
}
