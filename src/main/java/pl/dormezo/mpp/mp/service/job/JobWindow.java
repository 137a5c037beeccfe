package pl.dormezo.mpp.mp.service.job;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Value;

/**
 * A weekly time window in which a job may run: a day and a time range within it. A range whose end is not after its
 * start runs on into the next day.
 */
@Value
public class JobWindow {

    DayOfWeek day;
    long offsetFromMillis;
    long offsetToMillis;

    /**
     * Parses windows written as "DAYS HH:mm-HH:mm", several separated by ';'. DAYS is a day (MON), a range of days
     * (MON-FRI), or '*' for every day; e.g. "MON-FRI 22:00-06:00; SAT 00:00-24:00". Gives one window per day.
     */
    public static List<JobWindow> parse(String text) {
        List<JobWindow> windows = new ArrayList<>();
        if (text == null) {
            return windows;
        }
        for (String spec : text.split(";")) {
            if (spec.isBlank()) {
                continue;
            }
            String[] daysAndTimes = spec.trim().split("\\s+");
            String[] times = daysAndTimes[1].split("-");
            long from = toMillis(times[0]);
            long to = toMillis(times[1]);
            String[] days = daysAndTimes[0].split("-");
            DayOfWeek first = "*".equals(days[0]) ? DayOfWeek.MONDAY : toDay(days[0]);
            DayOfWeek last = "*".equals(days[0]) ? DayOfWeek.SUNDAY : toDay(days[days.length - 1]);
            for (DayOfWeek d = first; ; d = d.plus(1)) {
                windows.add(new JobWindow(d, from, to));
                if (d == last) {
                    break;
                }
            }
        }
        return windows;
    }

    private static DayOfWeek toDay(String day) {
        for (DayOfWeek d : DayOfWeek.values()) {
            if (d.name().startsWith(day.trim().toUpperCase())) {
                return d;
            }
        }
        throw new IllegalArgumentException("Unknown day of job window: " + day);
    }

    private static long toMillis(String time) {
        String[] hm = time.trim().split(":");
        return (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60_000L;
    }

    public boolean contains(Date date) {
        LocalDateTime dt = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        long offset = dt.toLocalTime().toNanoOfDay() / 1_000_000L;
        if (offsetFromMillis < offsetToMillis) {
            return dt.getDayOfWeek() == day && offset >= offsetFromMillis && offset < offsetToMillis;
        }
        return (dt.getDayOfWeek() == day && offset >= offsetFromMillis)
                || (dt.getDayOfWeek() == day.plus(1) && offset < offsetToMillis);
    }

    @Override
    public String toString() {
        return day + " " + LocalTime.ofNanoOfDay(offsetFromMillis % 86_400_000L * 1_000_000L) + "-"
                + (offsetToMillis >= 86_400_000L ? "24:00" : LocalTime.ofNanoOfDay(offsetToMillis * 1_000_000L));
    }
}
