/*
 * Copies a RegionScheduleModel's description, number, editable-to date and validity range into a
 * new RegionVersionScheduleDto. Only the model-to-DTO direction is defined.
 */
package pl.dormezo.mpp.mp.service.converter;

import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionScheduleModelConverter extends AbstractModelConverter<RegionScheduleModel, RegionVersionScheduleDto> {
    @Override
    public RegionVersionScheduleDto toDto(RegionScheduleModel model) {
        // There is no null check, so a null model throws NullPointerException.
        RegionVersionScheduleDto scheduleDto = new RegionVersionScheduleDto();

        scheduleDto.setDescription(model.getDescription());
        scheduleDto.setNumber(model.getNumber());
        scheduleDto.setEditableTo(model.getEditableTo());
        scheduleDto.setValidFrom(model.getValidFrom());
        scheduleDto.setValidTo(model.getValidTo());

        return scheduleDto;
    }
}
