/*
 * Reads test cases from a spreadsheet: it finds a sheet's id by name, counts data rows, and
 * streams config and data rows into a handler together with the shared-strings stream.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.exception.ImportException;

import java.io.InputStream;

public interface TestElementImportService {
    String validateExcelBySheetName(InputStream workbookStream, String sheetName) throws ImportException;

    int countDataRows(InputStream dataSheetStream);

    void readData(InputStream dataSheetStream, InputStream sharedStringsStream, TestElementReadingHandler handler,  int total, String currentProfileCode);

    void readConfig(InputStream dataSheetStream, InputStream sharedStringsStream, TestElementReadingHandler handler);
}
