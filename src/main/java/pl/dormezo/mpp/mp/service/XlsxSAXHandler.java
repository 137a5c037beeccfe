/*
 * Streams the XML of one spreadsheet sheet through SAX callbacks and passes each data row to the
 * ExcelRowHandler as an array of cell texts. startElement opens a row once its "r" number reaches
 * startRow, pads blanks for skipped columns, records the cell type and opens a text buffer for t
 * or v elements. characters fills that buffer. endElement converts the text by type, with numbers
 * normalised to a comma decimal and shared-string indexes looked up in the supplied table, and
 * flushes the row when it closes. The values list, the sb buffer and dataType are shared between
 * callbacks, so the callbacks must come in document order, after startDocument has created the
 * list.
 */
package pl.dormezo.mpp.mp.service;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.types.integer.IntegerType;
import io.oblevik.runtime.engine.types.number.NumberType;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.util.NumberToTextConverter;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import pl.dormezo.mpp.imports.exception.UnsupportedExcelCellTypeException;

@Slf4j
public class XlsxSAXHandler extends DefaultHandler {
    /**
     * Cell texts of the row being read; cleared after each row is passed on.
     */
    private List<String> values;
    /**
     * True only between the start and end of a row numbered at or above startRow; endElement
     * ignores everything else.
     */
    private boolean isDataRow;
    /**
     * Null means no t or v text was collected for the current cell, which is how an empty cell is
     * detected when the cell closes.
     */
    private StringBuilder sb;
    /**
     * Set from the cell's t attribute; fromT returns null for an unknown code, and endElement then
     * treats the cell as STRING.
     */
    private DataTypeEnum dataType;
    private String[] sst;
    private ExcelRowHandler onRowHandler;
    private int startRow;
    /**
     * Starts at startRow - 1 and goes up by one per reported row, so it counts rows sequentially
     * from startRow even if "r" values skip; it is only used in the error message.
     */
    private int rowCounter;

    private final NumberType numberType = new NumberType();
    private final IntegerType integerType = new IntegerType();
    /**
     * 1-based column of the last cell seen in this row, 0 at row start.
     */
    private int previousColumn;

    public XlsxSAXHandler(String[] sharedStringsTable, ExcelRowHandler onRowHandler, int startRow) {
        sst = sharedStringsTable;
        this.onRowHandler = onRowHandler;
        this.startRow = startRow;
        rowCounter = startRow - 1;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text outside t or v elements arrives while sb is null and is dropped.
        if (sb != null) {
            sb.append(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!isDataRow) {
            return;
        }

        if ("row".equals(qName)) {
            onRowHandler.onRow(values.toArray(new String[0]));
            isDataRow = false;
            values.clear();
        } else if ("t".equals(qName)) {
            values.add(sb.toString().trim());
        } else if ("v".equals(qName)) {
            String str = sb.toString().trim();
            // A null type, from an unlisted t code, keeps the text as it is.
            switch (dataType == null ? DataTypeEnum.STRING : dataType) {
                case NUMBER:
                    str = removeDecimalZeros(str);
                    // Example: "42.0" becomes "42" and takes the integer path; "3.50" becomes
                    // "3.5" and is rewritten as "3,5"; "1.5E-7" keeps its exponent and dot.
                    if (str.indexOf('.') < 0 && str.indexOf('E') < 0 && str.indexOf('e') < 0) {
                        str = integerType.decode(str).getString();
                    } else {
                        Double dv = numberType.decode(str).getDouble();
                        str = NumberToTextConverter.toText(dv);
                        str = removeDecimalZeros(str);
                        str = replaceDotWithComma(str);
                    }
                    break;
                case SHARED_STRING:
                    // The text is an index into the shared strings table; non-numeric text or an
                    // index out of range throws.
                    str = sst[Integer.parseInt(str)];
                    break;
                case BOOLEAN:
                    str = sb.toString().trim();
                    throw new UnsupportedExcelCellTypeException(Messages.message("parametrization.parameters.import.error.incorrectEntryCellType",
                            new Object[]{rowCounter, "BOOLEAN", str}));
                default:
            }
            values.add(str);
        } else if ("c".equals(qName)) {
            // A cell with no t or v child left sb null, so an empty string keeps later values in
            // their columns.
            if (currentCellWasEmpty()) {
                addEmptyStringForEmptyCell();
            }
            dataType = null;
        }
    }

    private String replaceDotWithComma(String str) {
        // Scientific notation is left unchanged, e.g. "1.5E3"; "2.25" becomes "2,25".
        if (!str.toLowerCase().contains("e")) {
            return str.replace(".", ",");
        }
        return str;
    }

    private boolean currentCellWasEmpty() {
        return sb == null;
    }

    private void addEmptyStringForEmptyCell() {
        values.add("");
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        // Rows without an "r" attribute are never reported; the early return leaves sb untouched.
        if ("row".equals(qName) && attributes.getValue("r") != null && Integer.parseInt(attributes.getValue("r")) >= startRow) {
            isDataRow = true;
            values.clear();
            previousColumn = 0;
            rowCounter++;
            return;
        }
        if (isDataRow) {
            if ("c".equals(qName)) {
                // Padding must happen before this cell's value is added.
                addMissingCells(attributes);
                dataType = DataTypeEnum.fromT(attributes.getValue("t"));
            } else if ("t".equals(qName) || "v".equals(qName)) {
                sb = new StringBuilder();
                return;
            }
        }
        // Any other element clears the buffer, so closing a cell without a t or v child sees null.
        sb = null;
    }

    private void addMissingCells(Attributes attributes) {
        String cellAddress = attributes.getValue("r");
        int currentColumn = convertCellAddressToColumnNumber(cellAddress);
        // Example: previous column 2 (B) and address "E5" (column 5) give 5 - 2 - 1 = 2 blanks for
        // C and D. Missing cells after the last cell in a row are not padded.
        int cellsToAdd = currentColumn - previousColumn - 1;
        if (cellsToAdd > 0) {
            log.debug("adding {} missing cell(s) before {}", cellsToAdd, cellAddress);
            for (int i = 0; i < cellsToAdd; i++) {
                addEmptyStringForEmptyCell();
            }
        }
        previousColumn = currentColumn;
    }

    /**
     * Reads leading letters as base 26 with A = 1 and stops at the first digit, e.g. "AB12" gives
     * 1 * 26 + 2 = 28; expects upper-case letters.
     */
    public static int convertCellAddressToColumnNumber(String cellAddress) {
        int columnNumber = 0;
        for (int i = 0; i < cellAddress.length(); i++) {
            if (Character.isDigit(cellAddress.charAt(i))) {
                break;
            }
            columnNumber *= 26;
            columnNumber += (cellAddress.charAt(i) - 'A' + 1);
        }
        return columnNumber;
    }


    @Override
    public void startDocument() {
        isDataRow = false;
        values = new ArrayList<>();
        sb = null;
    }

    private String removeDecimalZeros(String str) {
        // Strings without a dot, or with an exponent, are returned unchanged, so "100" keeps its
        // zeros.
        if (str.lastIndexOf('.') == -1 || str.indexOf('E') >= 0 || str.indexOf('e') >= 0) {
            return str;
        }
        // Example: "12.500" becomes "12.5" and "7.000" becomes "7".
        while (str.endsWith("0")) {
            str = str.substring(0, str.length() - 1);
        }
        if (str.endsWith(".")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    private enum DataTypeEnum {
        STRING("inlineStr"), NUMBER("n"), BOOLEAN("b"), SHARED_STRING("s"), FORMULA_RETURNING_STRING("str");
        private final String t;

        DataTypeEnum(String t) {
            this.t = t;
        }

        /**
         * A missing t attribute means NUMBER, the spreadsheet default; an unlisted code returns
         * null.
         */
        private static DataTypeEnum fromT(String t) {
            if (t == null) {
                return NUMBER;
            }
            for (DataTypeEnum next : DataTypeEnum.values()) {
                if (t.equals(next.t)) {
                    return next;
                }
            }
            return null;
        }
    }

}
