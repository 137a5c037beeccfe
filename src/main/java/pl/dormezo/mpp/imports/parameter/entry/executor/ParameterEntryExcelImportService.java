/*
 * Declares the contract for importing parameter entries from an Excel workbook read through POI's
 * streaming XSSFReader: looking up a parameter definition by id, streaming a sheet's rows,
 * counting rows and storing buffered entries.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import java.io.IOException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ExcelRowHandler;

public interface ParameterEntryExcelImportService {
    ParameterDto getParameterDefinition(int pid);

	/**
	 * Rows of the sheet named by sheetId go to the supplied handler instead of being returned.
	 */
	void processEntriesDataStream(XSSFReader excelReader, String sheetId, String[] sharedStrings, ExcelRowHandler excelRowHandler) throws IOException, InvalidFormatException;

	void importEntries(ParameterDto parameterDto, List<ParameterEntry> buffer);

    int countEntryRows(XSSFReader excelReader, String dataSheetId) throws IOException, InvalidFormatException;
}
