/*
 * Adapts StreamExcelReader to test-case import: it maps a sheet name to its sheet id from the
 * workbook stream, counts a sheet's data rows, and streams a sheet's rows to a row handler.
 * readData and readConfig differ only in the row handler they build. The data handler also gets
 * the row total, the current profile code, and the domain cache and perspective collaborators.
 * Callers first obtain the sheet id through validateExcelBySheetName, then open the sheet stream
 * for counting or reading.
 */
package pl.dormezo.mpp.mp.service.test;

import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.service.StreamExcelReader;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Service
public class TestCaseImportServiceImpl implements TestCaseImportService {

    private static final Logger log = LoggerFactory.getLogger(TestCaseImportServiceImpl.class);

    private StreamExcelReader streamExcelReader;
    private PerspectiveProvider perspectiveProvider;
    private DomainCacheService dcService;

    @Autowired
    public TestCaseImportServiceImpl(StreamExcelReader streamExcelReader, DomainCacheService dcService, PerspectiveProvider perspectiveProvider) {
        this.streamExcelReader = streamExcelReader;
        this.perspectiveProvider = perspectiveProvider;
        this.dcService = dcService;
    }

    @Override
    public String validateExcelBySheetName(InputStream workbookStream, String sheetName) {
        Map<String, String> sheetsNameAndIds = streamExcelReader.readSheetName2Ids(workbookStream);
        // A sheet name missing from the workbook throws ImportException carrying that name;
        // TestCaseReaderWriter.read reports this kind of failure to its handler with a read count
        // of 0.
        if (!sheetsNameAndIds.containsKey(sheetName)) {
            throw new ImportException(sheetName);
        }
        return sheetsNameAndIds.get(sheetName);
    }

    @Override
    public int countDataRows(InputStream dataSheetStream) {
        return streamExcelReader.countDataRows(dataSheetStream);
    }

    @Override
    public void readData(InputStream dataSheetStream, InputStream sharedStringsStream, TestCaseReadingHandler handler, int total) {
        // The whole shared strings table is read before the sheet is streamed, so cells that refer
        // to shared strings by index can be resolved row by row.
        String[] sharedStringsTable = streamExcelReader.readSharedStringsTable(sharedStringsStream);
        // The current profile code is looked up once, here, and given to the row handler for the
        // whole read.
        streamExcelReader.processStream(dataSheetStream, sharedStringsTable, 1,
                new ReadDataEntryRowHandlerImpl(total, LoginHelper.getCurrentProfileCode(), handler, dcService, perspectiveProvider));
    }

    @Override
    public void readConfig(InputStream dataSheetStream, InputStream sharedStringsStream, TestCaseReadingHandler handler) {
        String[] sharedStringsTable = streamExcelReader.readSharedStringsTable(sharedStringsStream);
        streamExcelReader.processStream(dataSheetStream, sharedStringsTable, 1,
                new ReadConfigEntryRowHandlerImpl(handler));
    }
}
