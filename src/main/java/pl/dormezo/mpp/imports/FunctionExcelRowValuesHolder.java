package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.exports.function.LegacyFunctionHeaderName;

/**
 * Row of a function sheet; values of the legacy rhino columns are kept under the current names.
 */
public class FunctionExcelRowValuesHolder extends ExcelRowValuesHolder {

    @Override
    public void saveCell(String header, String value) {
        for (LegacyFunctionHeaderName legacy : LegacyFunctionHeaderName.values()) {
            if (legacy.toString().equals(header)) {
                super.saveCell(legacy.getCurrent().toString(), value);
                return;
            }
        }
        super.saveCell(header, value);
    }
}
