/*
 * Converts a ParameterEntry into a ParameterEntryDto that holds the entry's id and a clone of its
 * level values.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;

public class ParameterEntryConverter extends AbstractModelConverter<ParameterEntry, ParameterEntryDto> {
    @Override
    public ParameterEntryDto toDto(ParameterEntry model) {
        return new ParameterEntryDto(model.getId(), model.getLevelValues().clone());
    }
}
