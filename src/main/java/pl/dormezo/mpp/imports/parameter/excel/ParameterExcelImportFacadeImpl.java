/*
 * Turns a parameter and its verified Excel data into an entries-fetch configuration and passes it
 * to ParameterImportFacade for the real import. A parameter marked as an external source gets an
 * empty executor, so its data sheet is not read. Any other parameter gets an executor that streams
 * the data sheet through the shared strings, reports progress to the listener, and resolves values
 * against every known dictionary.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.ExcelEntriesImportExecutor;
import pl.dormezo.mpp.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.DictionaryService;
import pl.dormezo.mpp.service.IntegerProgressListener;

@Service
@AllArgsConstructor
public class ParameterExcelImportFacadeImpl implements ParameterExcelImportFacade {
	private final ParameterImportFacade parameterImportFacade;
	private final ParameterEntryExcelImportService entryExcelImportService;
	private final DictionaryService dictionaryService;

	@Override
	public ParameterImportResult importParameter(ParameterDto parameter, ParameterExcelData data, IntegerProgressListener detailProgressListener, String currentProfileCode) {
		// On the external-source path neither the data nor the progress listener is read.
		EntriesFetchExecutorImportConfiguration importConfiguration = parameter.isExternalSource() ? EntriesFetchExecutorImportConfiguration.createEmptyExecutor(parameter) :
				new EntriesFetchExecutorImportConfiguration(createExcelEntriesExecutor(data, detailProgressListener), parameter);
		return parameterImportFacade.importParameter(importConfiguration, currentProfileCode);
	}

	private ExcelEntriesImportExecutor createExcelEntriesExecutor(ParameterExcelData data, IntegerProgressListener detailProgressListener) {
		// All dictionaries are fetched again on each call, that is once for every parameter that
		// is not an external source.
		Set<Dictionary> dictionaries = dictionaryService.findAllDictionaries();
		return new ExcelEntriesImportExecutor(
				new ExcelEntriesImportExecutor.ExcelProperties(data.getReader(), data.getSharedStrings(), data.getDataSheetId()), detailProgressListener, entryExcelImportService, dictionaries);
	}
}
