/*
 * Formats dates as text, sleeps without losing interrupt status, and converts between Date and
 * java.time types in the system default zone. touch produces strictly increasing timestamps. Its
 * clock is a CurrentTimeProvider held in a static field; package-level methods replace it or
 * restore the system clock. The Date formatters use SimpleDateFormatPool and return null for a
 * null date.
 */
package pl.dormezo.mpp.utils;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import javax.validation.constraints.NotNull;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DateUtil {

    public static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String FULL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static CurrentTimeProvider currentTimeProvider = new DefaultCurrentTimeProvider();

    private DateUtil() {
        throw new UnsupportedOperationException("util class");
    }

    public static String printDate(Date date) {
        return date != null ? SimpleDateFormatPool.get(SHORT_DATE_FORMAT).format(date) : null;
    }

    public static String printTime(Date date) {
        return date != null ? SimpleDateFormatPool.get(FULL_DATE_FORMAT).format(date) : null;
    }

    /**
     * Unlike the Date overloads, this one does no null check. The annotation alone does not stop a
     * null, and format throws on it.
     */
    public static String printTime(@NotNull LocalDateTime dateTime) {
        return DateTimeFormatter.ofPattern(FULL_DATE_FORMAT).format(dateTime);
    }

    public static String printTimestamp(Date date) {
        return date != null ? SimpleDateFormatPool.get(TIMESTAMP_FORMAT).format(date) : null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            log.warn("thread sleep was interrupted", e);
            // Restoring the interrupt flag lets callers further up still see the interruption
            // after the exception is handled here.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepSeconds(int sec) {
        // Multiplying by 1000L widens to long first, so large second counts cannot overflow int.
        sleep(sec * 1000L);
    }

    private static long touchMillis(Date current) {
        long curr = current != null ? current.getTime() : 0L;
        long next = currentTimeProvider.getTime();
        // Returns the clock time if it is ahead of the given date, otherwise one millisecond past
        // that date. Repeated touch calls therefore always increase, even within one millisecond
        // or if the clock goes back: date 1000 with clock 1000 gives 1001. A null date counts as
        // 0.
        return next > curr ? next : curr + 1;
    }

    public static Date touch(Date current) {
        return new Date(touchMillis(current));
    }

    /**
     * The field is static, so this replaces the clock for every later touch call in the JVM.
     */
    static void setCurrentTimeProvider(CurrentTimeProvider provider) {
        DateUtil.currentTimeProvider = provider;
    }

    static void resetCurrentTimeProvider() {
        DateUtil.currentTimeProvider = new DefaultCurrentTimeProvider();
    }

    /**
     * Converts date to local date time
     *
     * @param dateToConvert date to convert
     * @return converted date
     */
    public static LocalDateTime convertToLocalDateTime(Date dateToConvert) {
        // The system default zone is used, so the same Date can give different local times on
        // machines in different zones.
        return dateToConvert.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    /**
     * Converts local date time to date
     *
     * @param dateToConvert date to convert
     * @return converted date
     */
    public static Date convertToDate(LocalDateTime dateToConvert) {
        return Date.from(dateToConvert.atZone(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * Converts date to local date
     *
     * @param dateToConvert date to convert
     * @return converted date
     */
    public static LocalDate convertToLocalDate(Date dateToConvert) {
        return dateToConvert.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }

    interface CurrentTimeProvider {
        long getTime();
    }

    static class DefaultCurrentTimeProvider implements CurrentTimeProvider {

        @Override
        public long getTime() {
            return System.currentTimeMillis();
        }
    }
}
