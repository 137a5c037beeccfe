/*
 * Builds cron-scheduled actions. The builder creates the DTO in its constructor, and build()
 * copies maxTries and tryUntil onto it before returning it.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.Date;
import java.util.TimeZone;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;

import lombok.Getter;

/**
 * An action run on a cron schedule in the given time zone (the server's when null).
 */
@Getter
public class CronActionDto<T> extends BasicActionDto<T> {

    private final String cron;
    private final String timeZoneId;

    private CronActionDto(String action, T input, boolean endOnSuccess, String cron, String timeZoneId) {
        super(action, input, endOnSuccess);
        this.cron = cron;
        this.timeZoneId = timeZoneId;
    }

    /**
     * reCreated is ignored, so an action restored after a restart keeps the same cron schedule.
     */
    @Override
    public Trigger getTrigger(Date reCreated) {
        return timeZoneId == null ? new CronTrigger(cron) : new CronTrigger(cron, TimeZone.getTimeZone(timeZoneId));
    }

    public static class CronActionDtoBuilder<T> extends Builder<T, CronActionDtoBuilder<T>> {

        /**
         * The builder holds a single DTO instance, so every build() call returns that same object.
         */
        private final CronActionDto<T> dto;

        public CronActionDtoBuilder(String action, T input, boolean endOnSuccess, String cron, String timeZoneId) {
            dto = new CronActionDto<>(action, input, endOnSuccess, cron, timeZoneId);
        }

        public CronActionDto<T> build() {
            return fill(dto);
        }
    }
}
