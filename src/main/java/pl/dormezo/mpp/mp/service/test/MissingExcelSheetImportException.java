/*
 * Import error for an Excel workbook that lacks a required sheet; its localized message includes
 * the sheet name.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

public class MissingExcelSheetImportException extends ImportException {

    public MissingExcelSheetImportException(String sheetName) {
        super(Messages.message("test.runner.import.wrong.excel.format.error", sheetName));
    }


}
