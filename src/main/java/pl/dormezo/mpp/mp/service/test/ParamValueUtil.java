/*
 * Turns a ParamValue's rows into one line of text. No rows gives "". A single row holding a single
 * cell gives just that cell's text. Otherwise each row is wrapped in parentheses with its cells
 * joined by the column delimiter, and the rows are joined by ";". Every cell is rendered through
 * ResultUtil.valueToString.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.engine.core.output.GettingWrongTypeException;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParamValueUtil {
  private static final Logger log = LoggerFactory.getLogger(ParamValueUtil.class);
  static final String NUMBER_DELIMETER = ",";
  static final String BEG_ARRAY = "(";
  static final String END_ARRAY = ")";

  public static final String ARRAY_DELIMETER = ";";
  public static final String ARRAY_DELIMETER_WITH_LINE_FEED = ARRAY_DELIMETER + "\n";

  private ParamValueUtil() {
    throw new UnsupportedOperationException();
  }

  static String convertToString(ParamValue param, ColumnDelimiter columnDelimiter) {
    List<MultiValue> list = param.rows();
    return CollectionUtils.isEmpty(list) ? "" : convertParamRowsToString(columnDelimiter, list);
  }

  private static String convertParamRowsToString(ColumnDelimiter columnDelimiter, List<MultiValue> list) {
    // The single-cell case skips the parentheses, so a scalar result reads as "5" rather than
    // "(5)".
    if (list.size() == 1 && list.get(0).size() == 1) {
      return getStringRepresentation(list.get(0), 0);
    }
    return getStringRepresentationOfMultiValues(columnDelimiter, list);
  }

  private static String getStringRepresentationOfMultiValues(ColumnDelimiter columnDelimiter, List<MultiValue> list) {
    StringBuilder sb = new StringBuilder();
    for (MultiValue multiValue : list) {
      sb.append(BEG_ARRAY);
      appendMultiValue(columnDelimiter, sb, multiValue);
      // Trims the delimiter left after the row's last cell, by the length of NUMBER_DELIMETER.
      // With delimiter "," and cells 1 and 2 this gives "(1,2)", and two such rows give
      // "(1,2);(3,4)".
      sb.setLength(sb.length() - NUMBER_DELIMETER.length());
      sb.append(END_ARRAY).append(ARRAY_DELIMETER);
    }
    // Drops the ";" added after the final row. The list is non-empty here because convertToString
    // screens out empty rows.
    sb.setLength(sb.length() - ARRAY_DELIMETER.length());
    return sb.toString();
  }

  /**
   * A delimiter is appended after every cell, including the last one, and the caller trims that
   * last one.
   */
  private static void appendMultiValue(ColumnDelimiter columnDelimiter, StringBuilder sb, MultiValue e) {
    for (int i = 0; i < e.size(); i++) {
      appendString(sb, e, i);
      sb.append(columnDelimiter.getDelimiter());
    }
  }

  private static void appendString(StringBuilder sb, MultiValue e, int i) {
    try {
      sb.append(getStringRepresentation(e, i));
    } catch (GettingWrongTypeException ex) {
      log.error("", ex);
    }
  }

  private static String getStringRepresentation(MultiValue multiValue, int index){
    // Array cells are read with getArray and all other cells with getHolder, so ResultUtil can
    // format each kind.
    Object value = multiValue.isArray(index) ? multiValue.getArray(index) : multiValue.getHolder(index);
    return ResultUtil.valueToString(value);
  }
}
