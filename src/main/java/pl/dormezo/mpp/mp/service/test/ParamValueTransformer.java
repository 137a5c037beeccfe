/*
 * Parses a test case's expected-value text into a ParamValue shaped like the actual result so the
 * two can be compared holder by holder. The text is split into rows on ";". Each row loses its
 * surrounding parentheses and is split on the column delimiter, but not inside brackets or
 * parentheses. Cells written as "[a,b]" become arrays. Each raw cell is converted by the engine
 * TypeConverter to the holder class of the actual cell in the same position. When a row has more
 * pieces than the actual row, number pieces split by a comma are joined back into one decimal.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

class ParamValueTransformer {
    private static final String ARRAYS_IN_CELL_DELIMITER = ",";
    private static final String ROW_DELIMITER = ";";
    private static final String ROW_BEGINNING = "(";
    private static final String ROW_ENDING = ")";
    private static final String ARRAY_BEGINNING = "[";
    private static final String ARRAY_ENDING = "]";

    /**
     * Negative lookahead: a delimiter is rejected when the text after it reaches "]" or ")" before
     * any "(" or "[", meaning it sits inside an open bracket. Example with a comma: "1,[2,3],4"
     * splits into "1", "[2,3]" and "4".
     */
    private static final String ROW_PATTERN = "(?![^(\\[]*[])])"; //do not split inside [] or ()

    private static final TypeConverter TYPE_CONVERTER = TypeConverter.getInstance();

    private ParamValueTransformer() {
    }

    static ParamValue transformStringToParamValue(TransformAttributes transformAttributes, ParamValue resultParamValue) {
        String inputString = transformAttributes.getInputString();

        // Null or blank text gives a ParamValue with no rows.
        if (StringUtils.isBlank(inputString)) {
            return new ParamValueImpl(new MultiValue[]{});
        }

        String[] inputRows = inputString.split(ROW_DELIMITER);
        int expectedRowsCount = inputRows.length;
        MultiValue[] expectedMultiValues = new MultiValue[expectedRowsCount];

        // Expected rows beyond the actual row count become empty rows. Example: three expected
        // rows against two actual rows make the third row empty. The result always has exactly as
        // many rows as the text.
        for (int i = 0; i < expectedRowsCount; i++) {
            expectedMultiValues[i] = isExpectedRowIdBiggerThanResultRowsCount(resultParamValue.size(), i)
                    ? getEmptyMultiValue()
                    : transformRowToMultiValue(inputRows[i], resultParamValue.row(i).all(), transformAttributes.getColumnDelimiter());
        }

        return new ParamValueImpl(expectedMultiValues);
    }

    private static boolean isExpectedRowIdBiggerThanResultRowsCount(int resultRowsCount, int expectedRowId) {
        return expectedRowId >= resultRowsCount;
    }

    private static MultiValue getEmptyMultiValue() {
        return new MultiValue(new Object[]{});
    }

    private static MultiValue transformRowToMultiValue(String inputRow,
                                                       Object[] resultRowHolders,
                                                       ColumnDelimiter columnDelimiter) {
        Object[] inputRowValues = extractRawValuesFromInputRow(inputRow, columnDelimiter);

        // If the actual row has at least as many cells as the parsed pieces, the pieces map one to
        // one; otherwise the number-joining strategy is used.
        return isResultRowBiggerOrEqualThanInputRow(resultRowHolders.length, inputRowValues.length)
                ? executeStandardTransformStrategy(resultRowHolders, inputRowValues)
                : executeNumberTrimmingTransformStrategy(resultRowHolders, inputRowValues);
    }

    private static Object[] extractRawValuesFromInputRow(String inputRow,
                                                         ColumnDelimiter columnDelimiter) {
        // Example with the COMMA delimiter: "(1, [2,3], x)" becomes "1, [2,3], x". That splits
        // into "1", "[2,3]" and "x", and the middle piece later becomes the array {"2","3"}.
        String rowWithoutRowMarkers = stripRowMarkersIfNecessary(inputRow);
        String[] rawValuesAsStrings = trim(rowWithoutRowMarkers.split(getInputRowSplitRegex(columnDelimiter)));
        Object[] rawValues = Arrays.copyOf(rawValuesAsStrings, rawValuesAsStrings.length, Object[].class);

        unwrapArrayRows(rawValues);

        return rawValues;
    }

    private static String getInputRowSplitRegex(ColumnDelimiter columnDelimiter) {
        return columnDelimiter.getRegexPattern() + ROW_PATTERN;
    }

    private static boolean isResultRowBiggerOrEqualThanInputRow(int resultRowLength,
                                                                int inputRowLength) {
        return resultRowLength >= inputRowLength;
    }

    private static MultiValue executeStandardTransformStrategy(Object[] resultRowHolders,
                                                               Object[] inputRowValues) {
        int inputRowLength = inputRowValues.length;
        Object[] expectedHoldersRow = new Object[inputRowLength];

        // Each piece takes the type of the actual cell at the same index. Actual cells past the
        // number of pieces are ignored, so the expected row may be shorter.
        for (int i = 0; i < inputRowLength; i++) {
            expectedHoldersRow[i] = transformRawValueToHolder(inputRowValues[i], resultRowHolders[i]);
        }

        return new MultiValue(expectedHoldersRow);
    }

    private static MultiValue executeNumberTrimmingTransformStrategy(Object[] resultRowHolders,
                                                                     Object[] inputRowValues) {
        int inputRowLength = inputRowValues.length;
        int resultRowLength = resultRowHolders.length;
        Object[] expectedHoldersRow = new Object[resultRowLength];

        int inputIndex;
        int resultIndex;
        int length;

        // length counts the pieces still to place and drops by one with each join; joining stops
        // once it no longer exceeds the actual width. Example: actual cells [number, text] and
        // pieces "1", "5", "abc" give 3 > 2, so "1" and "5" become "1.5" and "abc" fills the text
        // cell. Pieces left over after the last actual cell raise
        // TestCaseColumnSeparatorException.
        for (inputIndex = 0, resultIndex = 0, length = inputRowLength; inputIndex < inputRowLength; inputIndex++, resultIndex++) {
            if (resultIndex >= resultRowHolders.length) {
                throw new TestCaseColumnSeparatorException();
            }

            Object holder = resultRowHolders[resultIndex];

            if (isNumberHolder(holder)
                    && isInputRowLengthBiggerThanResultRowLength(length, resultRowLength)) {

                String concatenatedNumberAsString = String.format("%s.%s", inputRowValues[inputIndex], inputRowValues[inputIndex + 1]);

                expectedHoldersRow[resultIndex] = transformRawValueToHolder(concatenatedNumberAsString, holder);
                inputIndex++; //jump input comma
                length--;
            } else {
                expectedHoldersRow[resultIndex] = transformRawValueToHolder(inputRowValues[inputIndex], holder);
            }
        }

        return new MultiValue(expectedHoldersRow);
    }

    private static boolean isNumberHolder(Object holder) {
        return holder instanceof NumberHolder;
    }

    private static boolean isInputRowLengthBiggerThanResultRowLength(int inputRowLength,
                                                                     int resultRowLength) {
        return inputRowLength > resultRowLength;
    }

    @SuppressWarnings("unchecked")
    private static Object transformRawValueToHolder(Object rawValue,
                                                    Object cell) {
        // For array cells, the holder class comes from the array's component type, and the raw
        // value must be the String array produced by extractArray. Each element is converted
        // separately. A plain cell is converted to the actual cell's own class.
        if (cell instanceof ValueHolder[]) {
            Class<? extends ValueHolder> holderClass = (Class<? extends ValueHolder>)
                    cell.getClass().getComponentType();
            Object[] rawValueArray = (Object[]) rawValue;
            Type holderType = TYPE_CONVERTER.getType(holderClass);
            Object[] holderArray = holderType.newArray(rawValueArray.length);

            for (int arrIdx = 0; arrIdx < rawValueArray.length; arrIdx++) {
                holderArray[arrIdx] = TYPE_CONVERTER.toHolder(rawValueArray[arrIdx], holderClass);
            }
            return holderArray;
        } else {
            return TYPE_CONVERTER.toHolder(rawValue, cell.getClass());
        }
    }

    private static String stripRowMarkersIfNecessary(String rowText) {
        // StringUtils.strip removes every "(" and then every ")" from both ends, so any number of
        // nested markers is dropped.
        rowText = rowText.trim();
        rowText = StringUtils.strip(rowText, ROW_BEGINNING);
        rowText = StringUtils.strip(rowText, ROW_ENDING);
        rowText = rowText.trim();

        return rowText;
    }

    private static String[] trim(String[] array) {
        // A null array becomes an empty one. Otherwise each piece is trimmed in place and the same
        // array is returned.
        if (Objects.isNull(array)) {
            return new String[0];
        } else {
            for (int i = 0; i < array.length; i++) {
                array[i] = array[i].trim();
            }
        }

        return array;
    }

    private static void unwrapArrayRows(Object[] rawHolders) {
        for (int idx = 0; idx < rawHolders.length; idx++) {
            String rawHolderAsString = (String) rawHolders[idx];
            rawHolders[idx] = extractArray(rawHolderAsString);
        }
    }

    static Object extractArray(String rawHolderAsString) {
        // Only text that both starts with "[" and ends with "]" becomes a String array split on
        // ","; anything else is returned trimmed. Example: "[1,2]" gives {"1","2"}, and "abc"
        // stays "abc".
        if (rawHolderAsString.startsWith(ARRAY_BEGINNING) && rawHolderAsString.endsWith(ARRAY_ENDING)) {
            rawHolderAsString = StringUtils.strip(rawHolderAsString, ARRAY_BEGINNING);
            rawHolderAsString = StringUtils.strip(rawHolderAsString, ARRAY_ENDING);
            return rawHolderAsString.trim().split(ARRAYS_IN_CELL_DELIMITER);
        } else {
            return rawHolderAsString.trim();
        }
    }

    /**
     * Holds the expected text and the column delimiter for one transform call.
     */
    static class TransformAttributes {
        private String inputString;
        private ColumnDelimiter columnDelimiter;

        TransformAttributes(String inputString, ColumnDelimiter columnDelimiter) {
            this.inputString = inputString;
            this.columnDelimiter = columnDelimiter;
        }

        public String getInputString() {
            return inputString;
        }

        public ColumnDelimiter getColumnDelimiter() {
            return columnDelimiter;
        }
    }
}
