/*
 * Builds period-based actions. Its builder creates the DTO up front and fills in maxTries and
 * tryUntil on build().
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.PeriodicTrigger;

import lombok.Getter;

/**
 * An action run every period milliseconds after initialDelay, at a fixed rate or with a fixed
 * delay between runs.
 */
@Getter
public class PeriodicActionDto<T> extends BasicActionDto<T> {

    private final long initialDelay;
    private final long period;
    private final boolean fixedRate;

    private PeriodicActionDto(String action, T input, boolean endOnSuccess, long initialDelay, long period, boolean fixedRate) {
        super(action, input, endOnSuccess);
        this.initialDelay = initialDelay;
        this.period = period;
        this.fixedRate = fixedRate;
    }

    /**
     * A new PeriodicTrigger is made on each call. The initial delay uses the same millisecond unit
     * as the period, so initialDelay 5000 and period 60000 mean a first run after five seconds and
     * then one run every minute. reCreated is not used, so a restored action waits the full
     * initial delay again.
     */
    @Override
    public Trigger getTrigger(Date reCreated) {
        PeriodicTrigger trigger = new PeriodicTrigger(period, TimeUnit.MILLISECONDS);
        trigger.setInitialDelay(initialDelay);
        trigger.setFixedRate(fixedRate);
        return trigger;
    }

    public static class PeriodicActionDtoBuilder<T> extends Builder<T, PeriodicActionDtoBuilder<T>> {

        /**
         * The builder holds a single DTO instance, so every build() call returns that same object.
         */
        private final PeriodicActionDto<T> dto;

        public PeriodicActionDtoBuilder(String action, T input, boolean endOnSuccess, long initialDelay, long period, boolean fixedRate) {
            dto = new PeriodicActionDto<>(action, input, endOnSuccess, initialDelay, period, fixedRate);
        }

        public PeriodicActionDto<T> build() {
            return fill(dto);
        }
    }
}
