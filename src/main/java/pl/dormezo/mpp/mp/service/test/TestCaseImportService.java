/*
 * Declares importing test cases from an Excel stream: validating it by sheet, counting data rows,
 * and passing data or configuration to a `TestCaseReadingHandler`.
 */
package pl.dormezo.mpp.mp.service.test;

import java.io.InputStream;

import io.oblevik.runtime.exception.ImportException;

public interface TestCaseImportService {

    String validateExcelBySheetName(InputStream excelFile, String sheetName) throws ImportException;

    int countDataRows(InputStream excelFile);

    void readData(InputStream excelFile, InputStream dataFile, TestCaseReadingHandler handler, int total);

    void readConfig(InputStream excelFile, InputStream configFile, TestCaseReadingHandler handler);
}
