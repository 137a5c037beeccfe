/*
 * Declares the steps for importing a parameter from an XLSX workbook read through POI's streaming
 * XSSFReader. The steps are counting data rows, loading the shared strings table and the sheet
 * name and id map, parsing a configuration sheet into a ParameterDto, streaming data-sheet rows to
 * an ExcelRowHandler, and persisting entries or fetching an existing definition by id. The array
 * returned by getSharedStrings is an input to both configuration import and row streaming.
 */
package pl.dormezo.mpp.mp.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public interface ParameterExcelImportService {

    int countDataRows(XSSFReader reader, String dataSheetId) throws IOException, InvalidFormatException;

    String[] getSharedStrings(XSSFReader reader) throws IOException, InvalidFormatException;

    Map<String, String> getSheetsNameWithId(XSSFReader reader) throws IOException, InvalidFormatException;

    ParameterDto importConfiguration(XSSFReader reader, String configSheetId, String[] sharedStrings) throws IOException, InvalidFormatException;

    void importEntries(ParameterDto parameter, List<ParameterEntry> entries);

    ParameterDto getParameterDefinition(int pid);

    void processEntriesDataStream(XSSFReader reader, String dataSheetId, String[] sharedStrings, ExcelRowHandler rowHandler)
            throws IOException, InvalidFormatException;
}
