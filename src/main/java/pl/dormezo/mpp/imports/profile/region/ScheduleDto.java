/*
 * A package-private copy of a RegionVersionScheduleDto holding its number, description and
 * validity and edit dates, with equals, hashCode and toString generated over all five fields.
 */
package pl.dormezo.mpp.imports.profile.region;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

@ToString
@EqualsAndHashCode
class ScheduleDto {
    private String number;
    private String description;
    private Date validFrom;
    private Date validTo;
    private Date editableTo;

    ScheduleDto(RegionVersionScheduleDto scheduleDto) {
        this.number = scheduleDto.getNumber();
        this.description = scheduleDto.getDescription();
        this.validFrom = toDate(scheduleDto.getValidFrom());
        this.validTo = toDate(scheduleDto.getValidTo());
        this.editableTo = toDate(scheduleDto.getEditableTo());
    }

    /**
     * Wraps the same millisecond value in a new Date, so later changes to the source dto's Date
     * objects do not reach this copy; a null date stays null.
     */
    private static Date toDate(Date date) {
        return date == null ? null : new Date(date.getTime());
    }
}
