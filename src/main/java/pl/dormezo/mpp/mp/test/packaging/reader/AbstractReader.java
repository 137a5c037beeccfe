/*
 * Reads a test workbook from an xlsx stream with the POI event reader and hands its contents to a
 * TestElementReadingHandler. The workbook is first checked for the subclass's result sheet, its
 * data rows are counted, then the CONFIG sheet is read and after it the data sheet, each through
 * the import service. Success or failure is reported to the handler along with a row count, and
 * the input stream is closed in every case. Subclasses supply only the result sheet name.
 */
package pl.dormezo.mpp.mp.test.packaging.reader;

import static pl.dormezo.mpp.mp.test.packaging.TestUtils.SHEET_CONFIG_NAME;

import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.test.TestElementImportService;
import pl.dormezo.mpp.mp.service.test.TestElementReadingHandler;
import pl.dormezo.mpp.mp.test.packaging.Closable;

/**
 * Abstract reader for handling reading from batch tester or single test case.
 */
@Slf4j
public abstract class AbstractReader implements Closable {

    /**
     * Does the sheet validation, row counting and row parsing; this class only opens streams and
     * orders the calls.
     */
    private final TestElementImportService importService;

    @Autowired
    protected AbstractReader(TestElementImportService importService) {
        this.importService = importService;
    }

    /**
     * Get the result sheet name
     *
     * @return needed result sheet name
     */
    protected abstract String getResultSheetName();

    /**
     * Read from xlsx file.
     *
     * @param input      xlsx file stream
     * @param handler    a {@link TestElementReadingHandler}
     * @param profileCode a {@link String}
     */
    public void read(InputStream input, TestElementReadingHandler handler, String profileCode) {
        // ImportException is reported to the handler with a read count of 0 and any other
        // exception with -1, letting the handler tell the two cases apart.
        try {
            processRead(input, handler, profileCode);
        } catch (ImportException e) {
            log.error("", e);
            readingFailed(handler, e, 0);
        } catch (Exception e) {
            log.error("", e);
            readingFailed(handler, e, -1);
        } finally {
            closeQuietly(input, log);
        }
    }

    private void processRead(InputStream input, TestElementReadingHandler handler, String profileCode) throws IOException, OpenXML4JException {
        // The package is reverted in finally, closing it without writing anything back, even when
        // reading throws.
        OPCPackage pkg = OPCPackage.open(input);
        try {
            XSSFReader reader = new XSSFReader(pkg);

            // Resolves the sheet id of the result sheet by name; the same id is used for counting
            // and for reading rows.
            String dataSheetId = getDataSheetId(reader);
            int total = getTotalValue(reader, dataSheetId);

            log.debug("Reading test cases started, total: {}", total);
            startRead(handler, total, reader, dataSheetId, profileCode);
            // Success is reported only after both sheets have been read without an exception.
            readingSucceed(handler, total);
            log.debug("Reading test cases finished");
        } finally {
            pkg.revert();
        }
    }

    /**
     * A null handler is allowed; failure is then only logged.
     */
    private void readingFailed(TestElementReadingHandler handler, Throwable e, int readCount) {
        if (handler != null) {
            handler.readingFailed(e, readCount);
        }
    }

    private void readingSucceed(TestElementReadingHandler handler, int readCount) {
        if (handler != null) {
            handler.readingSucceed(readCount);
        }
    }

    private String getDataSheetId(XSSFReader reader) throws IOException, InvalidFormatException {
        // Each lookup opens its own workbook data stream, closed by try-with-resources, because an
        // earlier stream is already consumed.
        try (InputStream workbookInputStream = reader.getWorkbookData()) {
            return importService.validateExcelBySheetName(workbookInputStream, getResultSheetName());
        }
    }

    private int getTotalValue(XSSFReader reader, String dataSheetId)
        throws IOException, InvalidFormatException {
        // The counted rows become the total passed to the handler and the data-sheet read.
        try (InputStream dataSheetStream = reader.getSheet(dataSheetId)) {
            return importService.countDataRows(dataSheetStream);
        }
    }

    private void startRead(final TestElementReadingHandler handler, final int total, XSSFReader reader,
                           String dataSheetId, String profileCode) throws IOException, InvalidFormatException {

        String confSheetId = getConfigSheetId(reader);
        // config sheet is read before the data sheet
        processSharedStrings(handler, null, reader, confSheetId, profileCode);
        // The config sheet is passed a null total and the data sheet the counted total; readData
        // uses that null to choose readConfig over readData.
        processSharedStrings(handler, total, reader, dataSheetId, profileCode);
    }

    private void processSharedStrings(TestElementReadingHandler handler, Integer total, XSSFReader reader,
                                      String dataSheetId, String profileCode)
        throws IOException, InvalidFormatException {

        // A fresh shared strings stream is opened for each sheet, since the stream read for the
        // config sheet cannot be reused for the data sheet.
        try (InputStream sharedStringsStream = reader.getSharedStringsData();
             InputStream dataSheetStream = reader.getSheet(dataSheetId)) {
            readData(handler, total, dataSheetStream, sharedStringsStream, profileCode);
        }
    }

    private String getConfigSheetId(XSSFReader reader) throws IOException, InvalidFormatException {
        try (InputStream workbookInputStream = reader.getWorkbookData()) {
            return importService.validateExcelBySheetName(workbookInputStream, SHEET_CONFIG_NAME);
        }
    }

    private void readData(final TestElementReadingHandler handler, Integer total, final InputStream dataSheetStream,
                          final InputStream sharedStringsStream, String profileCode) {
        // A non-null total marks the data sheet and a null total the config sheet.
        if (total != null) {
            importService.readData(dataSheetStream, sharedStringsStream, handler, total, profileCode);
        } else {
            importService.readConfig(dataSheetStream, sharedStringsStream, handler);
        }
    }
}
