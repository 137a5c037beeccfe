/*
 * Decides whether a simulated result matches an expected value, choosing the comparison from the
 * runtime type of the result. Numbers go through BigDecimal with an optional SimulationTolerance,
 * and dates are truncated to the precision the expected date shows. Arrays and ParamValue tables
 * are compared element by element by recursing into the same rules, while lists and contexts are
 * compared by their string forms. ParamValue cells are compared through ValueHolder, where a
 * numeric, date or boolean holder on either side picks the matching comparison. Every check
 * returns false at the first mismatch rather than collecting differences.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.utils.Convert;

class Verify {

    private static final Logger LOG = LoggerFactory.getLogger(Verify.class);
    /**
     * Shared Oblevik converter, used to parse expected booleans and to read dates out of holders.
     */
    private static final TypeConverter TYPE = TypeConverter.getInstance();
    /**
     * Number of decimal places both sides are rounded to when no tolerance is given.
     */
    private static final int VERIFICATION_NUMBER_PRECISION = 8;
    /**
     * Finest date field kept; the other date branches step down from it using Calendar's field
     * numbering (SECOND minus 1 is MINUTE, minus 2 is HOUR_OF_DAY, minus 8 is DATE).
     */
    private static final int VERIFICATION_DATE_PRECISION = Calendar.SECOND;

    /**
     * Static helper only; any attempt to instantiate it fails.
     */
    private Verify() {
        throw new UnsupportedOperationException();
    }

    /**
     * The result's type drives the dispatch, and the expected value is converted to fit it. Two
     * nulls match, while exactly one null never does. For a ParamValue result the expected value
     * must also be a ParamValue, and for an Object[] result it must be a String, or the cast fails
     * with ClassCastException.
     */
    static boolean verify(Object expectedValue, Object resultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        if (expectedValue == null && resultValue == null) return true;
        if (expectedValue != null && resultValue != null) {
            if (resultValue instanceof ParamValue) {
                return verifyParamValues((ParamValue) expectedValue, (ParamValue) resultValue, tolerance);
            } else if (resultValue instanceof Number) {
                return verifyNumbers(Convert.convertToBigDecimal(expectedValue),
                        Convert.convertToBigDecimal(resultValue),
                        tolerance);
            } else if (resultValue instanceof Date) {
                // The expected value may be a Date or a date string; see the Object overload
                // below.
                return verifyDates(expectedValue, (Date) resultValue);
            } else if (resultValue instanceof Boolean) {
                // The expected side is parsed from its string form by the Oblevik type converter.
                return resultValue.equals(TYPE.getBoolean(expectedValue.toString()));
            } else if (resultValue instanceof Object[]) {
                return verifyPrimitiveArray(expectedValue, (Object[]) resultValue, tolerance, columnDelimiter);
            } else if (resultValue instanceof List) {
                // Lists, and Oblevik contexts in the next branch, match only when their toString
                // forms are identical.
                return verifyLists(expectedValue, resultValue);
            } else if (resultValue instanceof OblevikContext) {
                return checkAndVerifyContexts(expectedValue, resultValue);
            } else {
                // Any other type falls back to equals, invoked on the result object.
                return Objects.equals(resultValue, expectedValue);
            }
        }
        return false;
    }

    private static boolean verifyLists(Object expectedValue, Object resultValue) {
        return verifyStrings(expectedValue.toString(), resultValue.toString());
    }

    private static boolean checkAndVerifyContexts(Object expectedValue, Object resultValue) {
        return verifyStrings(expectedValue.toString(), resultValue.toString());
    }

    private static boolean verifyStrings(String expectedValue, String resultValue) {
        return StringUtils.equals(expectedValue, resultValue);
    }

    /**
     * With a tolerance the decision is delegated entirely. Otherwise both sides are rounded
     * HALF_UP to 8 places and compared by value, so differing scales do not matter. Example:
     * 1.000000004 rounds to 1.00000000 and equals 1, while 1.000000005 rounds to 1.00000001 and
     * does not.
     */
    private static boolean verifyNumbers(BigDecimal expectedValue, BigDecimal resultValue, SimulationTolerance tolerance) {
        if (tolerance != null) {
            return tolerance.isValidNumber(expectedValue, resultValue);
        } else {
            return expectedValue
                    .setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP)
                    .compareTo(resultValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP)) == 0;
        }
    }

    /**
     * The precision comes from the expected date alone: nonzero seconds keep second precision,
     * else nonzero minutes keep minutes, else a nonzero hour keeps hours, else only the day
     * counts. Milliseconds are dropped in every branch. Example: expected 10:30:00 and result
     * 10:30:45 have zero expected seconds but 30 minutes, so both truncate to 10:30 and match.
     */
    private static boolean verifyDates(Date expectedIn, Date resultIn) {
        Date expected = expectedIn;
        Date result = resultIn;
        if (DateUtils.getFragmentInSeconds(expected, Calendar.MINUTE) > 0) {
            expected = DateUtils.truncate(expected, VERIFICATION_DATE_PRECISION);
            result = DateUtils.truncate(result, VERIFICATION_DATE_PRECISION);
        } else if (DateUtils.getFragmentInMinutes(expected, Calendar.HOUR_OF_DAY) > 0) {
            expected = DateUtils.truncate(expected, VERIFICATION_DATE_PRECISION - 1);
            result = DateUtils.truncate(result, VERIFICATION_DATE_PRECISION - 1);
        } else if (DateUtils.getFragmentInHours(expected, Calendar.DAY_OF_YEAR) > 0) {
            expected = DateUtils.truncate(expected, VERIFICATION_DATE_PRECISION - 2);
            result = DateUtils.truncate(result, VERIFICATION_DATE_PRECISION - 2);
        } else {
            // An expected value at midnight compares calendar days only.
            expected = DateUtils.truncate(expected, VERIFICATION_DATE_PRECISION - 8);
            result = DateUtils.truncate(result, VERIFICATION_DATE_PRECISION - 8);
        }

        return expected.compareTo(result) == 0;
    }

    /**
     * A String expected value must use one of the three listed patterns. An unparseable string is
     * logged and counts as a mismatch, as does any expected type other than Date or String.
     */
    private static boolean verifyDates(Object expectedValue, Date resultValue) {
        if (expectedValue instanceof Date) {
            return verifyDates((Date) expectedValue, resultValue);
        } else if (expectedValue instanceof String) {
            try {
                Date date = org.apache.commons.lang3.time.DateUtils.parseDate((String) expectedValue,
                        "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS");
                return verifyDates(date, resultValue);
            } catch (ParseException e) {
                LOG.error("", e);
            }
        }
        return false;
    }

    /**
     * Two tables match only when their row counts match, each row pair has the same cell count,
     * and each cell pair agrees on being an array or a single value and holds matching holders.
     */
    private static boolean verifyParamValues(ParamValue expectedValue, ParamValue resultValue, SimulationTolerance tolerance) {

        // Verify row sizes
        if (expectedValue.size() != resultValue.size()) {
            LOG.trace("Row sizes different size1={},size2={}", expectedValue.size(), resultValue.size());
            return false;
        }

        List<MultiValue> expectList = expectedValue.rows();
        List<MultiValue> resultList = resultValue.rows();

        for (int rowIdx = 0; rowIdx < expectList.size(); rowIdx++) {
            MultiValue mv1 = expectList.get(rowIdx);
            MultiValue mv2 = resultList.get(rowIdx);

            if (mv1.size() != mv2.size()) {
                return false;
            }

            for (int colIdx = 0; colIdx < mv1.size(); colIdx++) {
                // Verify that both cells has same type - single and array
                boolean arr1 = mv1.isArray(colIdx);
                boolean arr2 = mv2.isArray(colIdx);

                // A single value never matches an array cell, even when the array holds that same
                // element.
                if (arr2 != arr1) {
                    return false;
                }

                if (arr1) {
                    ValueHolder[] vh1 = mv1.getArray(colIdx);
                    ValueHolder[] vh2 = mv2.getArray(colIdx);

                    if (!verifyHoldersArray(vh1, vh2, tolerance)) {
                        return false;
                    }
                } else {
                    ValueHolder vh1 = mv1.getHolder(colIdx);
                    ValueHolder vh2 = mv2.getHolder(colIdx);

                    if (!verifyHolders(vh1, vh2, tolerance)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reference equality of the underlying values is checked first, which also lets two null
     * values match. Otherwise the first rule whose holder class appears on either side applies:
     * numeric via BigDecimal, so without tolerance an IntegerHolder 3 matches a NumberHolder 3.0,
     * then date, then boolean, and finally the holders' own compareTo.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean verifyHolders(ValueHolder vh1, ValueHolder vh2, SimulationTolerance tolerance) {
        if (vh1.getValue() == vh2.getValue()) {
            return true;
        } else if (isObjectsDigital(vh1, vh2)) {
            BigDecimal bd1 = vh1.getBigDecimal();
            BigDecimal bd2 = vh2.getBigDecimal();
            return verifyNumbers(bd1, bd2, tolerance);
        } else if (isObjectsDates(vh1, vh2)) {
            Date d1 = TYPE.getDate(vh1);
            Date d2 = TYPE.getDate(vh2);
            return verifyDates(d1, d2);
        } else if (isObjectsBool(vh1, vh2)) {
            Boolean bool1 = vh1.getBoolean();
            Boolean bool2 = vh2.getBoolean();

            return Objects.equals(bool1, bool2);
        } else {
            return vh1.compareTo(vh2) == 0;
        }
    }

    /**
     * Compares elements pairwise over vh1's length only, casting each element to ValueHolder. The
     * caller must ensure vh2 has at least that many elements, and any extra elements in vh2 are
     * not examined.
     */
    @SuppressWarnings("rawtypes")
    protected static boolean verifyHoldersArray(Object[] vh1, Object[] vh2, SimulationTolerance tolerance) {
        for (int i = 0; i < vh1.length; i++) {
            if (!verifyHolders((ValueHolder) vh1[i], (ValueHolder) vh2[i], tolerance)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows the same element-wise rule as the Object[] overload, once the lengths are equal.
     */
    private static boolean verifyHoldersArray(ValueHolder[] vh1, ValueHolder[] vh2, SimulationTolerance tolerance) {
        // Unequal lengths fail before any element is compared.
        if (vh1.length != vh2.length) {
            return false;
        }
        for (int i = 0; i < vh1.length; i++) {
            if (!verifyHolders(vh1[i], vh2[i], tolerance)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The expected side is a string that ParamValueTransformer.extractArray splits into elements.
     * Each element is checked with verify against the result element at the same index, so the
     * type of the result element drives how the expected element is parsed. Lengths must match,
     * except for the empty case below.
     */
    private static boolean verifyPrimitiveArray(Object expectedArrayObject, Object[] resultArray, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        Object[] primitives = (Object[]) ParamValueTransformer.extractArray((String) expectedArrayObject);
        // "[]" splits into one empty element and still stands for an empty result array.
        boolean bothEmpty = resultArray.length == 0 && primitives.length == 1 && ((String) primitives[0]).isEmpty();
        if (primitives.length != resultArray.length && !bothEmpty) {
            return false;
        }
        // When bothEmpty holds, resultArray has no elements, so the loop is skipped and the method
        // returns true.
        for (int i = 0; i < resultArray.length; i++) {
            if (!verify(primitives[i], resultArray[i], tolerance, columnDelimiter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares exact classes, so subclasses of these holders are not recognised; one numeric side
     * is enough to choose the numeric comparison.
     */
    private static boolean isObjectsDigital(Object obj1, Object obj2) {
        return obj1.getClass() == NumberHolder.class || obj1.getClass() == IntegerHolder.class ||
                obj2.getClass() == NumberHolder.class || obj2.getClass() == IntegerHolder.class;
    }

    /**
     * One DateHolder on either side is enough to choose the date comparison.
     */
    private static boolean isObjectsDates(Object obj1, Object obj2) {
        return obj1.getClass() == DateHolder.class || obj2.getClass() == DateHolder.class;
    }

    /**
     * One BooleanHolder on either side is enough to choose the boolean comparison.
     */
    private static boolean isObjectsBool(Object obj1, Object obj2) {
        return obj1.getClass() == BooleanHolder.class || obj2.getClass() == BooleanHolder.class;
    }

}
