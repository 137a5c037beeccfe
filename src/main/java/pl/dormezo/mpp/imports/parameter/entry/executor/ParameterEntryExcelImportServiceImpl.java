/*
 * Spring service that connects the entry executors to the streaming sheet reader, the CRUD service
 * and the parameter manager. Each read opens the data sheet by id and closes it through
 * try-with-resources, so the same sheet can be read several times: once to count rows, once to
 * hash it and once to import it. Parameter definitions and entry imports are passed straight to
 * the parameter manager and the CRUD service.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ExcelRowHandler;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.StreamExcelReader;

@Service
class ParameterEntryExcelImportServiceImpl implements ParameterEntryExcelImportService {

	/**
	 * Start row passed to the stream reader when entries are processed; countEntryRows does not
	 * pass it.
	 */
	private static final int PARAMETER_SHEET_START_ROW = 2;

	private final StreamExcelReader streamParameterEntriesProcessor;
	private final MpCrudService2 crudService;
	private final ParameterManager parameterManager;

	@Override
	public ParameterDto getParameterDefinition(int pid) {
		// Loads a fresh definition on each call, so an import validates against the current
		// levels.
		return parameterManager.getFreshParameter(pid);
	}

	@Override
	public void processEntriesDataStream(XSSFReader reader, String dataSheetId, String[] sharedStrings,
			ExcelRowHandler rowHandler) throws IOException, InvalidFormatException {

		try (InputStream dataStream = reader.getSheet(dataSheetId)) {
			streamParameterEntriesProcessor.processStream(dataStream, sharedStrings, PARAMETER_SHEET_START_ROW, rowHandler);
		}
	}

	@Override
	public void importEntries(ParameterDto parameter, List<ParameterEntry> entries) {
		crudService.importEntries(parameter, entries);
	}

	@Override
	public int countEntryRows(XSSFReader reader, String dataSheetId) throws IOException, InvalidFormatException {
		try (InputStream dataSheet = reader.getSheet(dataSheetId)) {
			// Counts the data rows without a start row, so how header rows are handled depends on
			// countDataRows.
			return streamParameterEntriesProcessor.countDataRows(dataSheet);
		}
	}

	public ParameterEntryExcelImportServiceImpl(StreamExcelReader streamParameterEntriesProcessor,
			MpCrudService2 crudService, ParameterManager parameterManager) {
		this.streamParameterEntriesProcessor = streamParameterEntriesProcessor;
		this.crudService = crudService;
		this.parameterManager = parameterManager;
	}
}
