package pl.dormezo.mpp.imports;

import java.util.HashMap;
import java.util.Map;

/**
 * Cell values of one sheet row by column header.
 */
public class ExcelRowValuesHolder {
    private final Map<String, String> values = new HashMap<>();

    public void saveCell(String header, String value) {
        values.put(header, value);
    }

    /**
     * @return the value under the header, null when the row has no such column
     */
    public String getCellValue(String header) {
        return values.get(header);
    }
}
