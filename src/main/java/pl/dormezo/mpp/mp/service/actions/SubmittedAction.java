/*
 * Runs one scheduled execution of a persisted action through its executor, then either cancels the
 * action through the manager or has the manager save the updated state. Each run blocks until
 * notifyOfSetupCompleted releases the latch. After that, preventExecutions makes later runs and
 * timeout handling return without doing anything. run and onTimeOut share the instance monitor, so
 * one instance never has two executions or a timeout overlapping. The action DTO carries the
 * counters and timestamps that run updates.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubmittedAction<T> implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SubmittedAction.class);
    private BasicActionDto<T> actionDto;
    private PersistentExecutor<T> executor;
    private PersistentExecutorManager manager;
    /**
     * Not guarded by the monitor, so preventExecutions can flip it from another thread while run
     * holds the lock; the atomic makes that change visible at the next check.
     */
    private AtomicBoolean isExecutionAllowed = new AtomicBoolean(true);
    /**
     * Count of one: a single notifyOfSetupCompleted opens it for good, and every later await
     * returns at once.
     */
    private final CountDownLatch setupCompleted = new CountDownLatch(1);

    SubmittedAction(@NotNull BasicActionDto<T> actionDto, @NotNull PersistentExecutor<T> executor, @NotNull PersistentExecutorManager manager) {
        this.actionDto = actionDto;
        this.executor = executor;
        this.manager = manager;
    }

    @Override
    public synchronized void run() {
        // Wait until the submission of this action has been fully set up
        try {
            // Stops an execution from using this action before whoever submitted it has finished
            // registering it.
            setupCompleted.await();
        } catch (InterruptedException e) {
            log.warn("Execution interrupted while waiting for complete submission of {}", actionDto);
            Thread.currentThread().interrupt();  // Store the interrupted status again
            return;
        }
        log.info("Starting execution of {}", actionDto);
        int id = actionDto.getId();
        if(!isExecutionAllowed.get()) {
            log.info("Aborting execution of action with id={} - flag preventing executions has been set to true", id);
            return;
        }
        // Taken before execution, so it is the start time; it is stored as lastExecuted only when
        // the action is not ended by success.
        Date lastExecuted = new Date();
        log.debug("Current execution time for action with id={} is {}", id, lastExecuted);
        if(actionDto.isTimedOut(lastExecuted)) {
            log.debug("Aborting execution of action with id={} because action is timed-out", id);
            // Reentrant call on the same monitor; its latch wait returns at once because the latch
            // is already open here.
            onTimeOut();
            return;
        }
        boolean success;
        try {
            success = executor.execute(actionDto);
        } catch (Exception e) {
            log.error("Executor for {} thrown exception. Aborting future executions of this action and "
                    + "on-failure action", actionDto, e);
            // Neither onFailure nor the execution count runs when the executor throws.
            manager.cancel(this);
            return;
        }
        Date lastCompleted = new Date();
        actionDto.setLastCompleted(lastCompleted);
        log.debug("Completion time for action with id={} is {}", id, lastCompleted);
        // Success ends the action only when endOnSuccess is set, and then the count is not
        // increased. Without that flag, success and failure are both counted below.
        if(success && actionDto.isEndOnSuccess()) {
            log.info("Action with id={} completed successfully. Further executions are cancelled.", id);
            manager.cancel(this);
            return;
        }
        actionDto.setLastExecuted(lastExecuted);
        actionDto.increaseExecutionCount();
        if(actionDto.reachedMaxExecutionCount()) {
            // action is not subject for endOnSuccess associated onFailure until it reaches max. exec. count
            if(!success && actionDto.isEndOnSuccess()) {
                // With endOnSuccess, failures are tolerated until the last allowed execution. Only
                // a failing last execution triggers onFailure; earlier failures just get
                // rescheduled.
                runOnFailure();
            }
            log.debug("Action with id={} reached maximum number of executions. Further executions are "
                    + "cancelled.", id);
            manager.cancel(this);
            return;
        }
        // Not finished and not exhausted: persist the new timestamps and count so the next run
        // continues from them.
        manager.saveAfterChange(this);
    }

    /**
     * Ends a timed-out action. endOnSuccess actions get their onFailure first; others are only
     * cancelled. Once preventExecutions has been called it neither runs onFailure nor cancels.
     */
    synchronized void onTimeOut() {
        try {
            setupCompleted.await();
        } catch (InterruptedException e) {
            log.warn("Execution of time-out action interrupted while waiting for complete submission of {}",
                    actionDto);
            Thread.currentThread().interrupt();  // Store the interrupted status again
            return;
        }
        if(!isExecutionAllowed.get()) {
            return;  // not running onFailure() in case of this action
        }
        if(actionDto.isEndOnSuccess()) {
            runOnFailure();
        }
        manager.cancel(this);
    }

    /**
     * Exceptions from onFailure are logged and swallowed, so callers still go on to cancel the
     * action.
     */
    private void runOnFailure() {
        log.debug("Running onFailure() method for {}", actionDto);
        try {
            executor.onFailure(actionDto);
        } catch (Exception e) {
            log.error("Executor for {} thrown exception in onFailure() method", actionDto, e);
        }
    }

    public int getId() {
        return actionDto.getId();
    }

    void preventExecutions() {
        isExecutionAllowed.set(false);
    }

    void notifyOfSetupCompleted() {
        setupCompleted.countDown();
    }

    public BasicActionDto<T> getActionDto() {
        return actionDto;
    }

    public PersistentExecutor<T> getExecutor() {
        return executor;
    }
}
