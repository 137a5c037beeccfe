/*
 * Builds a RegionScheduleModel from a RegionVersionScheduleDto by copying its number, description,
 * validity bounds and editable-to value, through a static method on a class that cannot be
 * instantiated.
 */
package pl.dormezo.mpp.snapshot.model;

import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionScheduleModelFactory {

    /**
     * Throwing here also stops reflective instantiation, so callers use create only statically.
     */
    private RegionScheduleModelFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * A null scheduleDto fails with NullPointerException at its first getter.
     */
    public static RegionScheduleModel create(RegionVersionScheduleDto scheduleDto) {
        RegionScheduleModel result = new RegionScheduleModel();
        result.setNumber(scheduleDto.getNumber());
        result.setDescription(scheduleDto.getDescription());
        result.setValidFrom(scheduleDto.getValidFrom());
        result.setValidTo(scheduleDto.getValidTo());
        result.setEditableTo(scheduleDto.getEditableTo());

        return result;
    }

}
