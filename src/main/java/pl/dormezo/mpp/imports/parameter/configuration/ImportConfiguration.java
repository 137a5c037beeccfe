/*
 * Pairs a parameter with a flag saying whether it should be validated during import.
 */
package pl.dormezo.mpp.imports.parameter.configuration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

@Getter
@EqualsAndHashCode
@ToString
public class ImportConfiguration {
	private final ParameterDto parameter;
	private final boolean validateParameter;

	/**
	 * Validation is enabled by default when only the parameter is given.
	 */
	public ImportConfiguration(ParameterDto parameter) {
		this(parameter, true);
	}

	public ImportConfiguration(ParameterDto parameter, boolean validateParameter) {
		this.parameter = parameter;
		this.validateParameter = validateParameter;
	}
}
