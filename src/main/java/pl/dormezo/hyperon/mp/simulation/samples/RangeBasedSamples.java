/*
 * Builds the samples of a range eagerly, producing a new list on every iterator call and casting
 * each element to the given type. Integer and BigDecimal ranges add the step repeatedly. Date
 * ranges add multiples of the step to the start, in the calendar field chosen from the unit. Any
 * other type fails when iterated, not when constructed.
 */
package pl.dormezo.hyperon.mp.simulation.samples;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Samples from a lower to an upper bound (both included) by a step. Numbers (Integer, BigDecimal)
 * add the step; dates add step units given by the unit identifier: r year, mc month, d day (the
 * default), g hour, m minute.
 */
public class RangeBasedSamples<T> extends Samples<T> {

    private final Class<T> type;
    private final T from;
    private final T to;
    private final BigDecimal step;
    private final String stepUnit;

    public RangeBasedSamples(Class<T> type, T from, T to, BigDecimal step) {
        this(type, from, to, step, "d");
    }

    public RangeBasedSamples(Class<T> type, T from, T to, BigDecimal step, String stepUnit) {
        // A zero or negative step could never pass the upper bound, so it is rejected.
        if (step == null || step.signum() <= 0) {
            throw new IllegalArgumentException("range step must be positive: " + step);
        }
        this.type = type;
        this.from = from;
        this.to = to;
        this.step = step;
        this.stepUnit = stepUnit;
    }

    @Override
    public SamplesType getSamplesType() {
        return SamplesType.RANGE_BASED;
    }

    @Override
    public Iterator<T> iterator() {
        List<Object> values = new ArrayList<>();
        if (type == Integer.class) {
            // From 1 to 10 by 3 gives 1, 4, 7, 10; a start above the end gives no values, and a
            // fractional step such as 1.5 makes intValueExact throw ArithmeticException.
            for (int v = (Integer) from; v <= (Integer) to; v += step.intValueExact()) {
                values.add(v);
            }
        } else if (type == BigDecimal.class) {
            for (BigDecimal v = (BigDecimal) from; v.compareTo((BigDecimal) to) <= 0; v = v.add(step)) {
                values.add(v);
            }
        } else if (type == Date.class) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) from);
            for (int i = 1; !c.getTime().after((Date) to); i++) {
                values.add(c.getTime());
                // Each date is the start plus i steps, not the previous date plus one step. So
                // monthly steps from the 31st give the last day of a shorter month and then the
                // 31st again, instead of drifting to earlier days.
                c.setTime((Date) from);
                c.add(calendarField(), i * step.intValueExact());
            }
        } else {
            throw new IllegalArgumentException("range samples need a number or date type, got: " + type);
        }
        // Values are collected as Object and cast back to the type here.
        return values.stream().map(type::cast).iterator();
    }

    /**
     * Unrecognized units fall back to days; a null unit throws NullPointerException in the switch.
     */
    private int calendarField() {
        switch (stepUnit) {
            case "r": return Calendar.YEAR;
            case "mc": return Calendar.MONTH;
            case "g": return Calendar.HOUR_OF_DAY;
            case "m": return Calendar.MINUTE;
            default: return Calendar.DAY_OF_MONTH;
        }
    }
}
