package pl.dormezo.mpp.imports;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

/**
 * Reading of sheet rows.
 */
public final class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * @return the displayed text of the first cellCount cells of the row; a missing cell gives ""
     */
    public static String[] extractAndFormatCellValues(int cellCount, Row row, DataFormatter formatter) {
        String[] values = new String[cellCount];
        for (int i = 0; i < cellCount; i++) {
            values[i] = formatter.formatCellValue(row.getCell(i));
        }
        return values;
    }
}
