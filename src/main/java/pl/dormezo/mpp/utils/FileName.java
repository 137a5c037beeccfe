/*
 * Builds file names of the form name-profile-yyyyMMdd-HHmmss.ext, adding each part after the name
 * only when it is set. The fluent builder starts from name; prof, time and ext set optional parts,
 * and get assembles them through the static get. Timestamps are formatted with a pooled
 * SimpleDateFormat.
 */
package pl.dormezo.mpp.utils;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileName {
    private String name;
    private String profile;
    private Date date;
    private String ext;

    public static FileName name(String name) {
        FileName fn = new FileName();
        fn.name = name;
        return fn;
    }

    FileName prof(String profile) {
        this.profile = profile;
        return this;
    }

    public FileName time(Date date) {
        this.date = date;
        return this;
    }

    public FileName time() {
        return time(new Date());
    }

    public FileName ext(String ext) {
        this.ext = ext;
        return this;
    }

    public String get() {
        return get(this.name, this.profile, this.date, this.ext);
    }

    /**
     * Example: name report, profile dev, no date and ext csv give report-dev.csv. A null name is
     * appended as the text null.
     */
    public static String get(String name, String profile, Date date, String ext) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (profile != null) {
            sb.append('-').append(profile);
        }
        if (date != null) {
            sb.append('-').append(timeStr(date));
        }
        if (ext != null) {
            sb.append('.').append(ext);
        }
        return sb.toString();
    }

    public static String get(String name, String profile, String ext) {
        // Unlike the builder, this overload always adds the current time.
        return get(name, profile, new Date(), ext);
    }

    private static SimpleDateFormat sdf() {
        return SimpleDateFormatPool.get("yyyyMMdd-HHmmss");
    }

    private static String timeStr(Date date) {
        return sdf().format(date);
    }

    public static String systime() {
        return timeStr(new Date());
    }
}
