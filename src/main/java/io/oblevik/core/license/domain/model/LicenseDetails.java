package io.oblevik.core.license.domain.model;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import javax.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import lombok.Data;

/**
 * Represents the detailed information of a license, including validity period,
 * license number, licensee information, and special conditions.
 */
@Data
public class LicenseDetails {
    public static final String STRING_SEPARATOR = ":";
    private static final int LICENSE_NUMBER_LENGTH = 8;

    private final Date validFrom;
    private final Date validTo;
    private final String licenseNumber;
    private final String licensee;
    private final Integer permittedCpuCores;
    private final String specialConditions;


    /**
     * Constructs a LicenseDetails object with the specified parameters.
     * A new license number is generated if not provided.
     *
     * @param validFrom The start date of the license validity.
     * @param validTo The end date of the license validity.
     * @param licenseNumber The license number, generated if not provided.
     * @param licensee The licensee name.
     * @param permittedCpuCores The number of permitted CPU cores.
     * @param specialConditions Special conditions of the license.
     */
    LicenseDetails(Date validFrom,
                   Date validTo,
                   @Nullable String licenseNumber,
                   String licensee,
                   Integer permittedCpuCores,
                   String specialConditions) {
        this.validFrom = validFrom;
        this.validTo = validTo;
        // A missing number is replaced by the first 8 hex digits of a random UUID, upper-cased.
        // That gives 16^8 possible values, so collisions are possible.
        this.licenseNumber = licenseNumber == null ?
            UUID.randomUUID().toString().replaceAll("-", "").substring(0, LICENSE_NUMBER_LENGTH).toUpperCase() :
            licenseNumber;
        this.licensee = licensee;
        this.permittedCpuCores = permittedCpuCores;
        this.specialConditions = specialConditions;
    }

    private static Date getCurrentDateWithoutTime() {
        Calendar now = Calendar.getInstance();
        now = resetTime(now);
        return now.getTime();
    }

    /**
     * Mutates and returns the given calendar rather than a copy.
     */
    public static Calendar resetTime(Calendar c) {
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Set last so the 24-hour field wins over HOUR; HOUR alone would leave PM times at noon.
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c;
    }

    /**
     * Works on a fresh calendar, so the passed date object is left unchanged.
     */
    private static Date resetTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return resetTime(c).getTime();
    }

    /**
     * Checks if the license is currently active based on its validity period.
     *
     * @return True if the license is active, false otherwise.
     */
    public boolean isActive() {
        Date now = getCurrentDateWithoutTime();
        return isActive(now, validFrom, validTo);
    }

    /**
     * Checks if the license has expired.
     *
     * @return True if the license has expired, false otherwise.
     */
    public boolean isExpired() {
        // No end date means the license never expires.
        if (validTo == null) {
            return false;
        }
        Date now = getCurrentDateWithoutTime();
        // Compares whole days, so a license valid to today is not expired until tomorrow.
        return resetTime(validTo).before(now);
    }

    /**
     * Determines if a license is active based on the provided dates.
     *
     * @param date The current date.
     * @param validFrom The start date of validity.
     * @param validTo The end date of validity.
     * @return True if the license is active within the specified date, false otherwise.
     */
    public boolean isActive(Date date, Date validFrom, Date validTo) {
        // Both bounds are inclusive at day precision. validFrom must not be null, and a null
        // validTo means open-ended.
        date = resetTime(date);
        validFrom = resetTime(validFrom);
        validTo = validTo == null ? null : resetTime(validTo);
        return !validFrom.after(date) && (validTo == null || !validTo.before(date));
    }

    /**
     * Gets the license details as a key-value string.
     *
     * @return A string representation of the license details.
     */
    String getDetailsAsKeyValueString() {
        // Dates are written as yyyy-MM-dd, dropping the time of day.
        SimpleDateFormat dateFormat = SimpleDateFormatPool.get("yyyy-MM-dd");
        // Fields are joined by ":" in a fixed order, so changing the order or format changes the
        // resulting string.
        String details = "validFrom=" + dateFormat.format(validFrom) + STRING_SEPARATOR;
        // A null end date is written as the text "null".
        details += "validTo=" + (validTo == null ? null : dateFormat.format(validTo)) + STRING_SEPARATOR;
        details += "licenseNumber=" + licenseNumber + STRING_SEPARATOR;
        details += "licensee=" + licensee + STRING_SEPARATOR;
        details += "permittedCpuCores=" + permittedCpuCores + STRING_SEPARATOR;
        details += "specialConditions=" + specialConditions;
        return details;
    }
}
