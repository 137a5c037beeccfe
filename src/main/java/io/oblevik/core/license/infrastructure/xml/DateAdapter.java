/*
 * JAXB adapter converting license dates to and from yyyy-MM-dd text, using formatters taken from a
 * shared pool keyed by pattern.
 */
package io.oblevik.core.license.infrastructure.xml;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import java.text.ParseException;
import java.util.Date;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * License dates are written in XML as yyyy-MM-dd.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

  private static final String DATE_FORMAT = "yyyy-MM-dd";

  @Override
  public Date unmarshal(String value) throws ParseException {
    // Null maps to null both ways; the text is trimmed so that whitespace around the date does not
    // fail the parse.
    return value == null ? null : SimpleDateFormatPool.get(DATE_FORMAT).parse(value.trim());
  }

  @Override
  public String marshal(Date value) {
    return value == null ? null : SimpleDateFormatPool.get(DATE_FORMAT).format(value);
  }
}
