/*
 * Checks that a new schedule's validFrom lies strictly after the latest validFrom already recorded
 * for the region, which RegionService.findMaxValidFrom supplies. A passing schedule gets an empty
 * ValidationResult. A failing one gets a result with a single ERROR message. That message is built
 * from a localized template with both dates formatted to the second.
 */
package pl.dormezo.mpp.imports.profile.region;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;

public class VersionScheduleValidator {

    private final RegionService regionService;

    public VersionScheduleValidator(RegionService regionService) {
        this.regionService = regionService;
    }

    public ValidationResult validate(RegionIdentifier regionIdentifier, RegionVersionScheduleDto schedule){
        Date validDate = regionService.findMaxValidFrom(regionIdentifier);
        Date objectDate = schedule.getValidFrom();
        // With no existing schedule (null maximum) any date passes. Equal timestamps fail, so an
        // existing 2020-01-01 00:00:00 rejects a new schedule starting at that same instant. When
        // a maximum exists, the schedule's validFrom must be non-null or getTime throws.
        if (!Objects.isNull(validDate) && objectDate.getTime() <= validDate.getTime()){
            return createIncorrectDateValidationResult(validDate, objectDate);
        }
        return new ValidationResult();
    }

    private ValidationResult createIncorrectDateValidationResult(Date validDate,
                                                                   Date objectDate) {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addValidationMessage(
                ValidationMessageType.ERROR, getIncorrectDateErrorMessage(validDate, objectDate));
        return validationResult;
    }

    private String getIncorrectDateErrorMessage(Date validDate, Date objectDate) {
        // Created per call rather than kept in a field, since SimpleDateFormat instances are not
        // thread-safe; it formats in the JVM default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The template receives the rejected new date as the first argument and the existing
        // maximum as the second.
        return Messages.message("superpack.scheduleVersion.incorrectDate",
                new Object[]{formatter.format(objectDate), formatter.format(validDate)});
    }
}
