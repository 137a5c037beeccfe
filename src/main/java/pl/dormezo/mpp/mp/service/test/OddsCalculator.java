/*
 * Measures how far an actual test result is from the expected one, choosing the method by the
 * actual value's type. Numbers give an absolute difference or a percentage, and dates give a
 * compare result at second precision. Strings give the differing tail. Engine ParamValues are
 * first rebuilt from the expected text by ParamValueTransformer and then compared cell by cell
 * into text such as "(0.000000,1.000000);(0.500000,0.000000)". Shape mismatches return a localized
 * message instead of a value, and unsupported types return null.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.utils.Convert;

public class OddsCalculator {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(OddsCalculator.class);

    private static final BigDecimal PERCENT_VALUE = new BigDecimal("100");
    private static final int VERIFICATION_NUMBER_PRECISION = 6;
    private static final int VERIFICATION_DATE_PRECISION = Calendar.SECOND;

    private static final String DIFFERENT_MATRIX_SIZE_MESSAGE_KEY = "test.runner.export.differentMatrixSize";

    private OddsCalculator() {
        throw new IllegalStateException("util class");
    }

    /**
     * The branch is chosen by resultValue alone; expectedValue is converted or cast to match it.
     * For strings, StringUtils.difference returns the second string from the first differing
     * character, so "abc" against "abd" gives "d".
     */
    public static Object calculate(Object expectedValue, Object resultValue, ColumnDelimiter columnDelimiter, VerificationType verificationType) {
        if (expectedValue == null && resultValue == null) {
            return null;
        }
        if (resultValue instanceof Number) {
            return calculateNumbers(Convert.convertToBigDecimal(expectedValue),
                    Convert.convertToBigDecimal(resultValue), verificationType);
        } else if (resultValue instanceof Date) {
            return calculateDates(expectedValue, (Date) resultValue);
        } else if (resultValue instanceof String) {
            return StringUtils.difference((String) expectedValue, (String) resultValue);
        } else if (resultValue instanceof ParamValue) {
            ParamValue convertedResultValue = (ParamValue) resultValue;
            // The expected side is delimited text. The actual ParamValue is passed along so each
            // parsed cell takes the holder type of the actual cell at the same position.
            ParamValue convertedExpectedValue = ParamValueTransformer.transformStringToParamValue(
                    new ParamValueTransformer.TransformAttributes((String) expectedValue, columnDelimiter),
                    convertedResultValue);

            return calculateParamValues(convertedExpectedValue, convertedResultValue, columnDelimiter, verificationType);
        } else {
            return null;
        }
    }

    private static Object calculateNumbers(BigDecimal expectedValue, BigDecimal resultValue, VerificationType verificationType) {
        // A missing expected number is treated as zero.
        if (expectedValue == null) {
            expectedValue = BigDecimal.ZERO;
        }

        expectedValue = expectedValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP);
        // ABSOLUTE rounds the result to 6 places before subtracting. Example: expected 2 and
        // result 2.5 give 0.500000.
        if (verificationType == VerificationType.ABSOLUTE) {
            BigDecimal diff = resultValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP).subtract(expectedValue);
            return diff.abs();
        } else {
            // Relative mode divides the difference by the expected value's magnitude and
            // multiplies by 100. Example: expected 200 and result 210 give a difference of
            // 10.000000, divided by 200 that is 0.050000, times 100 is 5.000000. With an expected
            // value of zero no division is possible, so the signed difference is returned instead.
            BigDecimal diff = resultValue.subtract(expectedValue).setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP);

            if (BigDecimal.ZERO.compareTo(expectedValue) == 0) {
                return diff;
            } else {
                return diff.abs().divide(expectedValue.abs(), VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP).multiply(PERCENT_VALUE);
            }
        }

    }

    private static Object calculateDates(Date expectedValue, Date resultValue) {
        // Both dates are cut to whole seconds, so milliseconds never count. The int result is 0
        // when the dates match, negative when the expected date is earlier and positive when it is
        // later.
        expectedValue = DateUtils.truncate(expectedValue, VERIFICATION_DATE_PRECISION);
        resultValue = DateUtils.truncate(resultValue, VERIFICATION_DATE_PRECISION);
        return DateUtils.truncatedCompareTo(expectedValue, resultValue, VERIFICATION_DATE_PRECISION);
    }

    private static Object calculateDates(Object expectedValue, Date resultValue) {
        if (expectedValue instanceof Date) {
            return calculateDates((Date) expectedValue, resultValue);
        } else if (expectedValue instanceof String) {
            // Expected text may be a date, a date with time, or a date with time and milliseconds.
            // Unparseable text is logged and yields null.
            try {
                Date date = DateUtils.parseDate((String) expectedValue, "yyyy-MM-dd",
                        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS");
                return calculateDates(date, resultValue);
            } catch (ParseException e) {
                log.error("", e);
                return null;
            }
        }
        return null;
    }

    private static Object calculateParamValues(ParamValue expParamValue, ParamValue resParamValue,
                                               ColumnDelimiter columnDelimiter, VerificationType verificationType) {
        // A match under zero absolute tolerance short-circuits to 0 before any per-cell work.
        SimulationTolerance tolerance = new SimulationTolerance(new BigDecimal("0"), VerificationType.ABSOLUTE);
        if (Verify.verify(expParamValue, resParamValue, tolerance , columnDelimiter)) {
            return new BigDecimal("0");
        }

        if (expParamValue != null && resParamValue != null) {
            List<MultiValue> expectList = expParamValue.rows();
            List<MultiValue> resultList = resParamValue.rows();

            // A 1x1 matrix on both sides is compared as a scalar by recursing into calculate.
            if (areSingleValue(expectList) && areSingleValue(resultList)) {
                return calculateSingleValues(
                        expectList.get(0).get(0),
                        resultList.get(0).get(0),
                        columnDelimiter, verificationType);
            } else {
                // Matrices with different row counts are reported by message rather than compared.
                if (expectList.size() != resultList.size()) {
                    return Messages.message(DIFFERENT_MATRIX_SIZE_MESSAGE_KEY);
                } else {
                    return calculateMultiValues(expectList, resultList, verificationType);
                }
            }
        } else {
            // If either ParamValue is null, the same size-mismatch message is returned.
            return Messages.message(DIFFERENT_MATRIX_SIZE_MESSAGE_KEY);
        }
    }

    private static StringBuilder calculateSingleValues(Object expectedValue, Object resultValue,
                                                       ColumnDelimiter columnDelimiter, VerificationType verificationType) {
        // Wrapping the result in a StringBuilder turns a null result into the text "null".
        return new StringBuilder().append(calculate(expectedValue, resultValue, columnDelimiter, verificationType));
    }

    private static Object calculateMultiValues(List<MultiValue> expectedList, List<MultiValue> resultList, VerificationType verificationType) {
        StringBuilder sb = new StringBuilder();
        MultiValue mulValue1;
        MultiValue mulValue2;
        // Row counts are already equal here. Each row is written as "(c1,c2,...)" followed by ";".
        // The first setLength drops the last cell's comma and the final one drops the last
        // semicolon.
        for (int rowIdx = 0; rowIdx < resultList.size(); rowIdx++) {
            mulValue1 = expectedList.get(rowIdx);
            mulValue2 = resultList.get(rowIdx);
            // A single row of different width aborts the whole comparison with the size message.
            if (mulValue1.size() != mulValue2.size()) {
                return Messages.message(DIFFERENT_MATRIX_SIZE_MESSAGE_KEY);
            } else {
                sb.append("(");
                for (int colIdx = 0; colIdx < mulValue2.size(); colIdx++) {
                    sb.append(calculate(mulValue1, mulValue2, verificationType, colIdx));
                }
                sb.setLength(sb.length() - 1);
                sb.append(");");
            }
        }
        sb.setLength(sb.length() - 1);
        return sb;
    }

    private static Object calculate(MultiValue mulValue1, MultiValue mulValue2, VerificationType verificationType, int colIdx) {
        StringBuilder sb = new StringBuilder();
        // Two dates or two numbers are compared; any other pairing, including a date against a
        // number, yields the short "not calculated" text. Every cell ends with a comma, which the
        // caller trims after the last one.
        if (areObjectsDate(mulValue1.get(colIdx), mulValue2.get(colIdx))) {
            sb.append(calculateDates(mulValue1.getDate(colIdx), mulValue2.getDate(colIdx)));
        } else if (areObjectsDigital(mulValue1.get(colIdx), mulValue2.get(colIdx))) {
            sb.append(calculateNumbers(
                    mulValue1.getBigDecimal(colIdx),
                    mulValue2.getBigDecimal(colIdx), verificationType).toString());
        } else {
            sb.append(Messages.message("test.runner.export.notCalculatedShort"));
        }
        return sb.append(",");
    }

    /**
     * Exact class equality is required, so subclasses of these holders do not count as numbers.
     */
    private static boolean areObjectsDigital(Object obj1, Object obj2) {
        return ((obj1.getClass() == NumberHolder.class) || (obj1.getClass() == IntegerHolder.class))
                && ((obj2.getClass() == NumberHolder.class) || (obj2.getClass() == IntegerHolder.class));
    }

    private static boolean areSingleValue(List<MultiValue> list) {
        return list.size() == 1 && list.get(0).size() == 1;
    }

    private static boolean areObjectsDate(Object obj1, Object obj2) {
        return (obj1.getClass() == DateHolder.class) && (obj2.getClass() == DateHolder.class);
    }

}
