/*
 * Converts a result object into export text. ParamValue goes through ParamValueUtil with the given
 * column delimiter, Date is formatted as yyyy-MM-dd, and anything else uses toString. Unlike
 * ResultUtil, a null input returns null rather than "null", and a Timestamp loses its time part.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.engine.core.output.ParamValue;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ResultValueConverter {

  private ResultValueConverter() {
    throw new UnsupportedOperationException();
  }

  public static String convertToString(Object resultValue, ColumnDelimiter columnDelimiter) {
    if (resultValue == null) {
      return null;
    }
    if (resultValue instanceof ParamValue) {
      return ParamValueUtil.convertToString((ParamValue) resultValue, columnDelimiter);
    }
    if (resultValue instanceof Date) {
      // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
      // threads.
      return new SimpleDateFormat("yyyy-MM-dd").format((Date) resultValue);
    }
    return resultValue.toString();
  }
}
