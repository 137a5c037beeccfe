/*
 * Checks the shape of an uploaded region workbook before import. It needs at least three sheets,
 * and each of the first three must have a first row. Each sheet's name and the first cell of that
 * row must belong to the set returned by multiMessage for that sheet's key.
 */
package pl.dormezo.mpp.imports.region;

import static pl.dormezo.mpp.utils.Messages.multiMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RegionExcelValidator {

    public boolean isFileCorrect(InputStream xlsInputStream) throws IOException {
        // Building the workbook reads the input stream, so the stream cannot be reused afterwards
        // for loading.
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsInputStream)) {
            final var formatter = new DataFormatter();
            if (workbook.getNumberOfSheets() < 3) return false;
            for (int i = 0; i < 3; i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);
                // The iterator yields only rows that exist, so the header checked is the first
                // present row and not necessarily row one; a sheet without rows fails.
                Iterator<Row> rowIterator = sheet.iterator();
                if (!rowIterator.hasNext()) return false;
                Row row = rowIterator.next();
                if (invalidFormat(formatter, sheet, row, i)) return false;
            }
            return true;
        }
    }

    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row, int sheetNumber) {
        // The sheet index selects the message keys: 0 for regions, 1 for versions and 2 for
        // schedules, the same indexes the reader uses.
        switch (sheetNumber) {
            case 0:
                return !multiMessage("region.excel.regionSheet").contains(sheet.getSheetName())
                    || !multiMessage("region.excel.regionSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            case 1:
                return !multiMessage("region.excel.regionVersionSheet").contains(sheet.getSheetName())
                    || !multiMessage("region.excel.regionVersionSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            case 2:
                return !multiMessage("region.excel.regionScheduleSheet").contains(sheet.getSheetName())
                    || !multiMessage("region.excel.regionScheduleSheet.profileCode").contains(formatter.formatCellValue(row.getCell(0)));
            default:
                throw new UnsupportedOperationException("Attempt to validate excel sheet with index outside of the range 0 - 2 supported by validator");
        }
    }
}
