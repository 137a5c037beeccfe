/*
 * Adds a sheet named "Mark" whose cell A1 holds the mark type's constant name; it fails if the
 * workbook already has a sheet of that name.
 */
package pl.dormezo.mpp.exports;

import org.apache.poi.ss.usermodel.Workbook;

public class CoreSheetMark {

  private static final String SHEET_NAME = "Mark";

  public static void create(Workbook workbook, CoreSheetMarkType markType) {
    workbook.createSheet(SHEET_NAME)
      .createRow(ROW_NUMBER)
      .createCell(COLUMN_NUMBER)
      .setCellValue(
        markType.toString()
      );
  }

  private static final Integer ROW_NUMBER = 0;
  private static final Integer COLUMN_NUMBER = 0;
}
