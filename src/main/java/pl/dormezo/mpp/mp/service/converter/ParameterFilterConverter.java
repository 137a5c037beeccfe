/*
 * Turns parameter filters into DTOs through the shared mapper. Only this direction is overridden,
 * so toModel throws UnsupportedOperationException.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

@Component
public class ParameterFilterConverter extends AbstractModelConverter<ParameterFilter, ParameterFilterDto> {

    @Override
    public ParameterFilterDto toDto(ParameterFilter model) {
        return MappersProvider.PARAMETER_FILTER_MAPPER.entityToDto(model);
    }
}
