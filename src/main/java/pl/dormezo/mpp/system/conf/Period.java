package pl.dormezo.mpp.system.conf;

import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A count of years, months or days, used to shift a date into the past.
 */
public class Period {

    private PeriodType type;
    private int value;

    /**
     * One run of digits, then one unit letter, with whitespace allowed around both. For example "
     * 12 m " gives 12 MONTH.
     */
    private static final Pattern CONF_PATTERN = Pattern.compile("^\\s*(\\d+)\\s*([yYrRmMdD])\\s*$");

    /**
     * Create a period object with a given date type and value.
     * @param type a date enum type
     * @param value a value represents simple multiplication on a type
     */
    public Period(PeriodType type, int value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Create a representation of a period of time. A given String should has a pattern like that:
     *  * 36M - means 36 months
     * @param text a simple text describing a period
     */
    public Period(String text) {

        Matcher m = CONF_PATTERN.matcher(text);
        if (m.matches() && m.groupCount() == 2) {
            // A digit run too large for int makes parseInt throw NumberFormatException.
            value = Integer.parseInt(m.group(1).trim());
            type = PeriodType.get(m.group(2).charAt(0));
        } else {
            throw new OblevikRuntimeException("Illegal Period format: " + text);
        }
    }

    /**
     * Count a starting date.
     * @param date a starting date
     * @return a new date shifted in the past
     */
    public Date before(Date date) {
        switch (type) {
            case YEAR:
                return sub(date, value, Calendar.YEAR);
            case MONTH:
                return sub(date, value, Calendar.MONTH);
            case DAY:
                return sub(date, value, Calendar.DAY_OF_MONTH);
            default:
                throw new OblevikIllegalStateException("Not supported enum: " + type);
        }
    }

    private static Date sub(Date date, int amount, int field) {
        // Uses the default time zone and locale.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);

        // Calendar arithmetic clamps the day. For example 31 March minus 1M gives the last day of
        // February.
        gc.add(field, -amount);

        return gc.getTime();
    }

    /**
     * Create a simple textual representation of the period.
     * @return a string describes the period
     */
    @Override
    public String toString() {
        // For example "36 MONTH".
        return value + " " + type;
    }

    public PeriodType getType() {
        return type;
    }

    public int getValue() {
        return value;
    }
}
