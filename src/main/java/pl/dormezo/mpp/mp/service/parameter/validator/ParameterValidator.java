/*
 * Defines a single-method check on a ParameterDto, so a lambda can implement it.
 */
package pl.dormezo.mpp.mp.service.parameter.validator;

import org.springframework.lang.NonNull;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

@FunctionalInterface
public interface ParameterValidator {

	void validate(@NonNull ParameterDto parameterDto);
}
