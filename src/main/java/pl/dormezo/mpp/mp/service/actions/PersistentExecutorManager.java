/*
 * Schedules persistent actions on a Spring TaskScheduler and keeps them in step with the database
 * through PersistentActionDao. A new action is matched to its executor by action code, checked,
 * saved, wrapped in a SubmittedAction and scheduled with its trigger and an optional timeout task,
 * then recorded by id in submittedActions. At startup, stored rows go through the same submit path
 * with a re-creation date, which skips the save and only logs a wrong input type. Cancelling
 * unschedules both tasks, drops the map entry and deletes the row, while shutdown only
 * unschedules. The synchronized map is shared by submit, cancel, lookup and shutdown.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.PersistentActionDao;

/**
 * Persistent executor manager.
 *
 * <p><strong>IMPORTANT</strong>: {@link InitializingBean#afterPropertiesSet()} method should not be called directly
 * unless context was refreshed</p>
 *
 * @see PersistentExecutor
 * @see BasicActionDto
 * @see PeriodicActionDto
 * @see CronActionDto
 * @see SubmittedAction
 */
@Component
public class PersistentExecutorManager implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(PersistentExecutorManager.class);
    private PersistentActionDao actionDao;
    private TaskScheduler scheduler;
    private PersistentExecutorProvider executorProvider;
    private PersistentActionMapper mapper = new PersistentActionMapper();
    /**
     * The map is keyed by persisted action id. Collections.synchronizedMap guards only single
     * calls, so any iteration must hold the map's own lock, as findByAction and destroy do.
     */
    private final Map<Integer, SubmittedActionHandle<?>> submittedActions =
            Collections.synchronizedMap(new HashMap<>());

    public PersistentExecutorManager(PersistentActionDao actionDao, TaskScheduler persistentExecutorScheduler,
            PersistentExecutorProvider executorProvider) {
        this.actionDao = actionDao;
        this.scheduler = persistentExecutorScheduler;
        this.executorProvider = executorProvider;
    }

    <T> BasicActionDto<T> submitNewAction(@NotNull BasicActionDto<T> actionDto) {
        log.debug("Submitting new {}", actionDto);

        PersistentExecutor<T> executor = this.<T>findExecutor(actionDto)
                .orElseThrow(() -> new PersistentExecutorException("Executor of action '" + actionDto.getAction()
                        + "' was not found"));

        // A null re-creation date marks a brand-new action: it is saved to the database, and a
        // wrong input type throws instead of only being logged.
        return submit(actionDto, null, executor);
    }

    private <T> Optional<PersistentExecutor<T>> findExecutor(@NotNull BasicActionDto<T> actionDto) {
        log.debug("Finding executor for action code \"{}\"", actionDto.getAction());
        String action = actionDto.getAction();

        // The provider stores executors with wildcard types, so this unchecked cast assumes the
        // executor registered for the code accepts T.
        @SuppressWarnings(value = {"unchecked"})
        PersistentExecutor<T> executor = (PersistentExecutor<T>) executorProvider.getExecutor(actionDto.getAction());
        if (executor == null) {
            log.error("Executor of action '{}' not found. Make sure it is a bean implementing interface " +
                    "PersistentExecutor with action code '{}' contained in PersistentExecutor.getActionCodes()",
                    action, action);
        }
        return Optional.ofNullable(executor);

    }

    <T> List<BasicActionDto<T>> findByAction(String action, Class<T> inputClass) {
        log.debug("Finding persistent actions with action code (\"{}\")", action);
        PersistentExecutor<?> executor = executorProvider.getExecutor(action);
        if (executor == null) {
            log.error("Persistent action executor for action code \"{}\" not found", action);
            throw new PersistentExecutorException("Persistent action executor for action code not found");
        }

        Class<?> requiredClass = executor.getInputClass();
        if (requiredClass != inputClass) {
            log.error("Incorrect class of input data provided for action code \"{}\" - required: {}, actual: {}",
                    action, requiredClass.getSimpleName(), inputClass.getSimpleName());
        }

        List<BasicActionDto<T>> result = new ArrayList<>();
        // Holding the map lock during iteration keeps a concurrent put from submit or remove from
        // cancel from failing the loop with ConcurrentModificationException.
        synchronized (submittedActions) {
            for (SubmittedActionHandle<?> submittedAction : submittedActions.values()) {
                BasicActionDto<?> actionDto = submittedAction.getSubmittedAction().getActionDto();
                if (actionDto.getAction().equals(action)) {
                    @SuppressWarnings(value = {"unchecked"})
                    BasicActionDto<T> typedActionDto = (BasicActionDto<T>) actionDto;
                    result.add(typedActionDto);
                }
            }
        }
        return result;
    }

    /**
     * Shared by new submissions (reCreated null) and startup re-submissions (reCreated set). It
     * returns null when the action is already spent; otherwise it returns the saved DTO, which
     * carries the id used as the map key.
     */
    private <T> BasicActionDto<T> submit(BasicActionDto<T> actionDto, Date reCreated, PersistentExecutor<T> executor) {
        log.debug("Running internal submit for {}", actionDto);
        Class<T> inputClass = executor.getInputClass();
        verifyMatchingInputClass(actionDto, inputClass, reCreated == null);
        // The spent check runs before saving, so a new action that is already over is never
        // written to the database.
        if (shouldNotExecute(actionDto, reCreated, executor)) {
            return null;
        }

        BasicActionDto<T> savedActionDto = saveActionDto(actionDto, reCreated, inputClass);

        SubmittedAction<T> submittedAction = new SubmittedAction<>(savedActionDto, executor, this);
        scheduleSubmittedAction(submittedAction, reCreated);

        submittedAction.notifyOfSetupCompleted();
        return savedActionDto;
    }

    /**
     * Compares the exact runtime class, so an instance of a subclass of the required class counts
     * as wrong. A null input always passes. With throwException false, the mismatch is only
     * logged.
     */
    private <T> void verifyMatchingInputClass(BasicActionDto<T> actionToSubmit, Class<T> requiredClass,
            boolean throwException) {
        T input = actionToSubmit.getInput();
        if (input != null) {
            Class<?> actualClass = input.getClass();
            if (actualClass != requiredClass) {
                log.error("Wrong type of input data provided for action '{}'; required: {}, actual: {}",
                        actionToSubmit.getAction(), requiredClass.getSimpleName(), actualClass.getSimpleName());
                if (throwException) {
                    throw new IllegalArgumentException("Wrong type of input data provided for persistent action " +
                            "executor");
                }
            }
        }
    }

    /**
     * An action counts as spent when its execution count has hit the maximum or its try-until time
     * is already past. For end-on-success actions, the executor's onFailure runs here. A
     * re-created action is also deleted from the database, because only stored actions have a row.
     */
    private <T> boolean shouldNotExecute(BasicActionDto<T> actionDto, Date reCreated, PersistentExecutor<T> executor) {
        if (actionDto.reachedMaxExecutionCount() || actionDto.isTimedOut(new Date())) {
            log.debug("Action is already timed out or reached maximum execution count");
            if (actionDto.isEndOnSuccess()) {
                log.debug("Calling onFailure for {}", actionDto);
                executor.onFailure(actionDto);
            }
            if (reCreated != null) {
                log.debug("Removing action with id={} submitted for re-creation from database", actionDto.getId());
                actionDao.deleteById(actionDto.getId());
            }
            return true;
        }
        return false;
    }

    private <T> void scheduleSubmittedAction(SubmittedAction<T> submittedAction, Date reCreated) {
        BasicActionDto<T> actionDto = submittedAction.getActionDto();
        log.debug("Scheduling executions of {}", actionDto);
        Trigger trigger = actionDto.getTrigger(reCreated);  //trigger thread safe?
        ScheduledFuture<?> actionHandle = scheduler.schedule(submittedAction, trigger);
        ScheduledFuture<?> onFailureHandle = null;

        Date tryUntil = actionDto.getTryUntil();
        // A timeout task at tryUntil is scheduled only for end-on-success actions that have a
        // deadline; otherwise onFailureHandle stays null.
        if (actionDto.isEndOnSuccess() && tryUntil != null) {
            onFailureHandle = scheduler.schedule(submittedAction::onTimeOut, tryUntil);
        }
        // put replaces any existing entry with the same id, and the earlier futures are then no
        // longer reachable from the map.
        submittedActions.put(actionDto.getId(),
                new SubmittedActionHandle<>(submittedAction, actionHandle, onFailureHandle));
    }

    /**
     * A new action is inserted and mapped back from the stored entity, so the returned DTO has its
     * id. A re-created action already has a row, so its DTO is returned unchanged.
     */
    private <T> BasicActionDto<T> saveActionDto(BasicActionDto<T> actionDto, Date reCreated, Class<T> inputClass) {
        if (reCreated == null) {
            PersistentAction savedAction = actionDao.save(mapper.mapFromDto(actionDto));
            log.debug("New persistent action with action code \"{}\" was saved under id={}", savedAction.getAction(),
                    savedAction.getId());
            return mapper.mapToDto(savedAction, inputClass);
        } else {
            log.debug("Persistent action not saved - re-created action already stored in database under id={}",
                    actionDto.getId());
            return actionDto;
        }
    }

    <T> void cancel(SubmittedAction<T> submittedAction) {
        log.debug("Cancelling {}", submittedAction.getActionDto());
        cancel(submittedAction.getActionDto());
    }

    /**
     * An unknown code does nothing here, whereas findByAction on its own throws for the same
     * input.
     */
    void cancelByAction(@NotNull String action) {
        log.debug("Cancelling actions with action code \"{}\"", action);
        PersistentExecutor<?> executor = executorProvider.getExecutor(action);
        if (executor != null) {
            this.findByAction(action, executor.getInputClass()).forEach(this::cancel);
        }
    }

    <T> Optional<BasicActionDto<T>> cancel(BasicActionDto<T> actionDto) {
        log.debug("Cancelling action {}", actionDto);
        @SuppressWarnings(value = {"unchecked"})
        SubmittedActionHandle<T> handle = (SubmittedActionHandle<T>) submittedActions.get(actionDto.getId());
        if (handle != null) {
            int id = handle.getSubmittedAction().getId();
            Optional<BasicActionDto<T>> cancelledAction = unscheduleByHandle(handle);
            // The row is deleted even if unscheduleByHandle found the entry already removed by
            // another caller. In that case the returned Optional is empty while the row is gone.
            actionDao.deleteById(id);
            return cancelledAction;
        }
        return Optional.empty();
    }

    /**
     * Stops further runs first, then cancels the main task and the optional timeout task. Each is
     * interrupted mid-run only if the executor allows it for this code. Returns the DTO of the
     * entry actually removed, or empty if another caller removed it first.
     */
    private <T> Optional<BasicActionDto<T>> unscheduleByHandle(SubmittedActionHandle<T> handle) {
        SubmittedAction<T> submittedAction = handle.getSubmittedAction();
        submittedAction.preventExecutions();

        int actionId = submittedAction.getId();
        String actionCode = submittedAction.getActionDto().getAction();
        log.debug("Removing action from task scheduler: {}", submittedAction.getActionDto());
        PersistentExecutor<T> executor = submittedAction.getExecutor();
        handle.getActionHandle().cancel(executor.isActionInterruptable(actionCode));
        handle.getOnFailureHandle().ifPresent(h -> h.cancel(executor.isOnFailureInterruptable(actionCode)));

        @SuppressWarnings(value = {"unchecked"})
        SubmittedActionHandle<T> cancelledAction =
                (SubmittedActionHandle<T>) submittedActions.remove(actionId);
        return Optional.ofNullable(cancelledAction).map(h -> h.getSubmittedAction().getActionDto());
    }

    <T> void saveAfterChange(SubmittedAction<T> submittedAction) {
        BasicActionDto<T> actionDto = submittedAction.getActionDto();
        log.debug("Saving {}", actionDto);
        actionDao.save(mapper.mapFromDto(actionDto));
    }

    /**
     * Clearing first drops handles left from before a context refresh, then every stored row is
     * rescheduled. The old futures are not cancelled here, so calling this again while they run
     * would schedule each stored action twice.
     */
    public void afterPropertiesSet() {
        log.info("Starting persistent actions service...");
        submittedActions.clear();
        log.info("Scheduling all stored persistent actions");
        scheduleStoredActions();
        log.info("Persistent actions service started");
    }

    private void scheduleStoredActions() {
        for (PersistentAction persistentAction : actionDao.findAll()) {
            int id = persistentAction.getId();
            String action = persistentAction.getAction();
            log.debug("Re-scheduling action with action code \"{}\" and id={}", action, id);
            PersistentExecutor<?> executor = executorProvider.getExecutor(action);
            // A non-null re-creation time routes the row through submit without a second save and
            // without throwing on an input type mismatch.
            Date reCreated = new Date();
            if (executor == null) {
                log.error("Executor for action \"{}\" not found. Action with id={} will not be executed",
                        action, id);
                // A row whose code has no registered executor is deleted rather than left for a
                // later start.
                actionDao.delete(persistentAction);
                continue;
            }
            submitStoredAction(persistentAction, executor, reCreated);
        }
    }

    /**
     * Any exception while mapping, asking the executor or submitting is caught per row. The row is
     * deleted, and the loop in scheduleStoredActions goes on with the remaining rows.
     */
    private <T> void submitStoredAction(PersistentAction persistentAction, PersistentExecutor<T> executor,
            Date reCreated) {
        try {
            BasicActionDto<T> actionDto = mapper.mapToDto(persistentAction, executor.getInputClass());
            if (actionDto.lastExecutionUnfinished()) {
                log.warn("Last execution of {} was not completed", actionDto);
            }
            // The executor can refuse the restore through onReSubmission; false deletes the row
            // without scheduling it.
            if (executor.onReSubmission(actionDto, reCreated)) {
                this.submit(actionDto, reCreated, executor);
            } else {
                log.debug("{} returned false from onReSubmission(). Action will be removed from database", actionDto);
                actionDao.delete(persistentAction);
            }
        } catch (Exception e) {
            log.error("Exception was thrown during submission of stored action with id={} for action code \"{}\"" +
                    ". This action will NOT be executed.", persistentAction.getId(), persistentAction.getAction(), e);
            actionDao.delete(persistentAction);
        }
    }

    /**
     * Only stops runs and cancels futures. Map entries and database rows stay, and
     * afterPropertiesSet later reloads from the rows.
     */
    @Override
    public void destroy() {
        log.info("Shutting down persistent actions service");
        Collection<SubmittedActionHandle<?>> actionHandles = submittedActions.values();
        // The values view is obtained outside the lock but iterated inside it, which is enough
        // because the view is backed by the map and guarded by the same lock.
        synchronized (submittedActions) {
            for (SubmittedActionHandle<?> actionHandle : actionHandles) {
                SubmittedAction<?> action = actionHandle.getSubmittedAction();
                PersistentExecutor<?> executor = action.getExecutor();
                BasicActionDto<?> actionDto = action.getActionDto();
                String actionCode = actionDto.getAction();
                log.debug("Unscheduling action {}", actionDto);
                action.preventExecutions();
                actionHandle.getActionHandle().cancel(executor.isActionInterruptable(actionCode));
                actionHandle.getOnFailureHandle()
                        .ifPresent(h -> h.cancel(executor.isOnFailureInterruptable(actionCode)));
            }
        }
    }
}
