package pl.dormezo.mpp.mp.service.actions;

import java.util.Date;

import org.springframework.scheduling.Trigger;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An action that is stored and executed by its executor until it succeeds (when endOnSuccess),
 * runs maxTries times or passes tryUntil.
 */
@Getter
@Setter
@ToString(of = {"id", "action", "executionCount"})
public abstract class BasicActionDto<T> {

    private int id;
    private final String action;
    private final T input;
    private final boolean endOnSuccess;
    private Date created = new Date();
    private Date lastExecuted;
    private Date lastCompleted;
    private Integer maxTries;
    private Date tryUntil;
    private int executionCount;

    protected BasicActionDto(String action, T input, boolean endOnSuccess) {
        this.action = action;
        this.input = input;
        this.endOnSuccess = endOnSuccess;
    }

    /** When to run; reCreated is set for an action restored from the database after a restart. */
    public abstract Trigger getTrigger(Date reCreated);

    public boolean isTimedOut(Date now) {
        return tryUntil != null && now.after(tryUntil);
    }

    public void increaseExecutionCount() {
        executionCount++;
    }

    public boolean reachedMaxExecutionCount() {
        return maxTries != null && executionCount >= maxTries;
    }

    /** Started but not completed, e.g. stopped by a shutdown. */
    public boolean lastExecutionUnfinished() {
        return lastExecuted != null && (lastCompleted == null || lastCompleted.before(lastExecuted));
    }

    protected abstract static class Builder<T, B extends Builder<T, B>> {

        protected Integer maxTries;
        protected Date tryUntil;

        public B setMaxTries(Integer maxTries) {
            this.maxTries = maxTries;
            return self();
        }

        public B setTryUntil(Date tryUntil) {
            this.tryUntil = tryUntil;
            return self();
        }

        protected <D extends BasicActionDto<T>> D fill(D dto) {
            dto.setMaxTries(maxTries);
            dto.setTryUntil(tryUntil);
            return dto;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
