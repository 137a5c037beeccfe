/*
 * Pairs a parameter with the executor that fetches and imports its entries, with parameter
 * validation always turned on. Lombok's @Value makes the executor field private and final and the
 * class final. Through callSuper, equals, hashCode and toString also cover the superclass state.
 */
package pl.dormezo.mpp.imports.parameter.configuration;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

import pl.dormezo.mpp.imports.parameter.entry.executor.EmptyEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;

@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class EntriesFetchExecutorImportConfiguration extends ImportConfiguration {
	ImportParameterEntriesExecutor entriesExecutor;

	public EntriesFetchExecutorImportConfiguration(@NotNull ImportParameterEntriesExecutor entriesExecutor, @NotNull ParameterDto parameter) {
		// Parameter validation is always on for this configuration.
		super(parameter, true);
		this.entriesExecutor = entriesExecutor;
	}

	/**
	 * For imports that fetch no entries. Every instance shares the same
	 * EmptyEntriesImportExecutor.INSTANCE.
	 */
	public static EntriesFetchExecutorImportConfiguration createEmptyExecutor(@NotNull ParameterDto parameter) {
		return new EntriesFetchExecutorImportConfiguration(EmptyEntriesImportExecutor.INSTANCE, parameter);
	}
}
