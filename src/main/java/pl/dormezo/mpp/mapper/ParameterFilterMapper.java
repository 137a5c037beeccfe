/*
 * Declares the conversion of a parameter filter entity into its dto.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

public interface ParameterFilterMapper {

    ParameterFilterDto entityToDto(ParameterFilter entity);
}
