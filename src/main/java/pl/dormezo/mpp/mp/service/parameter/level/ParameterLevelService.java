package pl.dormezo.mpp.mp.service.parameter.level;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Deals with parameter's levels. Loading all the levels fields not included in basic ParameterDto.
 */
@FunctionalInterface
public interface ParameterLevelService {

	/**
	 * Populates parameters levels inside given list of parameters. Given parameters should be initialized with some basic data.
	 *
	 * @param parameters list of {@link ParameterDto} to populate levels
	 */
	void populateParametersLevels(List<ParameterDto> parameters);
}
