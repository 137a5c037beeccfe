/*
 * Carries the import settings of a parameter together with the AI model source it is imported for;
 * Lombok generates getters, plus equality and text output that also take in the base class's
 * fields.
 */
package pl.dormezo.mpp.imports.parameter.configuration;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;

/**
 * Contains aditional configuration ai model source import config
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class AiModelSourceImportConfiguration extends ImportConfiguration {

	/**
	 * Final and set once in the constructor, so each configuration stays tied to a single source.
	 */
	private final AiModelSourceDto aiModelSource;

	public AiModelSourceImportConfiguration(@NotNull ParameterDto parameter, @NotNull AiModelSourceDto aiModelSource) {
		// Every instance passes true to the base constructor, whichever source is given.
		super(parameter, true);
		this.aiModelSource = aiModelSource;
	}
}
