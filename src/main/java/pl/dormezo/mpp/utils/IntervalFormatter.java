package pl.dormezo.mpp.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Pomocnik do czytelnielszego wyświetlania interwałów czasowych.
 *
 * Przykład:
 *
 * IntervalFormatter f = new IntervalFormatter();
 * String text = f.format(timeInterval);
 *
 * {@code text} może zawierać np:
 * "2 years ago".
 *
 */
public class IntervalFormatter {
    /**
     * Each unit starts before a full unit has passed. 331 days gives 331/365 = 0.91, which rounds
     * to "1 year".
     */
    private static final long YEAR_THRESHOLD = TimeUnit.DAYS.toMillis(330);
    private static final long MONTH_THRESHOLD = TimeUnit.DAYS.toMillis(25);
    private static final long DAY_THRESHOLD = TimeUnit.HOURS.toMillis(20);
    private static final long MINUTE_THRESHOLD = TimeUnit.MINUTES.toMillis(50);

    private final String[] yearForms;
    private final String[] monthForms;
    private final String[] dayForms;
    private final String[] hourForms;
    private final String[] minForms;
    private final String suffix;

    /**
     * Domyślny konstruktor. Formatuje po angielsku, z sufiksem "ago".
     */
    public IntervalFormatter() {
        // Slash-separated forms go through the String constructor and LexicalHelper.getForms.
        this(
                "year/years/years",
                "month/months/months",
                "day/days/days",
                "hour/hours/hours",
                "minute/minutes/minutes",
                "ago"
        );
    }

    /**
     * Specyficzny konstruktor
     * 
     * @param yearForms Tablica 3 form odmiennych rzeczowników dla lat. Dla angielskiego 'year years years';
     * @param monthForms Tablica 3 form odmiennych rzeczowników dla miesięcy. Dla angielskiego 'month months months';
     * @param dayForms Tablica 3 form odmiennych rzeczowników dla dni. Dla angielskiego 'day days days';
     * @param hourForms Tablica 3 form odmiennych rzeczowników dla godzin. Dla angielskiego 'hour hours hours';
     * @param minForms Tablica 3 form odmiennych rzeczowników dla minut. Dla angielskiego 'minute minutes minutes';
     * @param suffix Np 'ago' to dawno temu.
     */
    public IntervalFormatter(String[] yearForms, String[] monthForms, String[] dayForms, String[] hourForms, String[] minForms, String suffix) {
        // The arrays are stored as given. Each needs at least 3 entries, since say reads forms[2].
        this.yearForms = yearForms;
        this.monthForms = monthForms;
        this.dayForms = dayForms;
        this.hourForms = hourForms;
        this.minForms = minForms;
        // A blank suffix adds nothing. Otherwise it gets a leading space.
        this.suffix = StringUtils.isNotBlank(suffix) ? " " + suffix : "";
    }

    /**
     * Specyficzny konstruktor
     * 
     * @param yearForms Odmiana w formacie LexicalHelper.getForms. Np "rok/lata/lat"
     * @param monthForms Odmiana w formacie LexicalHelper.getForms. Np "miesiąc/miesiące/miesięcy"
     * @param dayForms Odmiana w formacie LexicalHelper.getForms. Np "dzień/dni/dni"
     * @param hourForms Odmiana w formacie LexicalHelper.getForms. Np "godzina/godziny/godzin"
     * @param minForms Odmiana w formacie LexicalHelper.getForms. Np "minuta/minuty/minut"
     * @param suffix Np 'temu'
     */
    public IntervalFormatter(String yearForms, String monthForms, String dayForms, String hourForms, String minForms, String suffix) {
        this(LexicalHelper.getForms(yearForms), LexicalHelper.getForms(monthForms), LexicalHelper.getForms(dayForms),
                LexicalHelper.getForms(hourForms), LexicalHelper.getForms(minForms), suffix);
    }

    public String format(long millis) {
        if (millis > YEAR_THRESHOLD) {
            // toDays truncates to whole days before dividing. 548 days gives 1.50, which rounds to
            // 2.
            double y = TimeUnit.MILLISECONDS.toDays(millis) / 365.;
            return say(y, yearForms);
        }
        if (millis > MONTH_THRESHOLD) {
            // Uses a 30.5-day average month. 26 days gives 0.85, which rounds to 1 month.
            double m = TimeUnit.MILLISECONDS.toDays(millis) / 30.5;
            return say(m, monthForms);
        }
        if (millis > DAY_THRESHOLD) {
            // Whole hours divided by 24. 21 hours gives 0.875, which rounds to 1 day.
            double d = TimeUnit.MILLISECONDS.toHours(millis) / 24.0;
            return say(d, dayForms);
        }
        if (millis > MINUTE_THRESHOLD) {
            // 51 minutes gives 0.85, which rounds to 1 hour.
            double h = millis / 1000. / 60. / 60.;
            return say(h, hourForms);
        }
        // 50000 ms is 50 seconds. Anything up to that reads as "0 minutes", and 51 seconds rounds
        // to 1 minute.
        if (millis > 50000) {
            double minutes = millis / 1000. / 60.;
            return say(minutes, minForms);
        } else {
            return say(0, minForms);
        }
    }

    private String say(double d, String[] forms) {
        return say(round(d), forms);
    }

    private String say(int n, String[] forms) {
        // LexicalHelper.sayEnding picks the form for n. With the defaults, 2 gives "2 years ago".
        return n + " " + LexicalHelper.sayEnding(n, forms[0], forms[1], forms[2]) + suffix;
    }

    private int round(double d) {
        // Math.round rounds ties up, so 1.5 gives 2 and 2.5 gives 3.
        return (int) Math.round(d);
    }
	
    public String format(Date d1, Date d2) {
        // The order of the two dates does not matter.
        long diff = Math.abs(d1.getTime() - d2.getTime());
        return format(diff);
    }
}
