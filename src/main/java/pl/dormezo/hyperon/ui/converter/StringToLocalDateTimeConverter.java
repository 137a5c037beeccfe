/*
 * Binds a LocalDateTime field to a String model value: convertToModel formats the value with the
 * inherited pattern, and convertToPresentation parses stored text back with the same pattern.
 */
package pl.dormezo.hyperon.ui.converter;

import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StringToLocalDateTimeConverter extends AbstractDateConverter implements Converter<LocalDateTime, String> {
    private static final long serialVersionUID = 4088049854564571816L;

    public StringToLocalDateTimeConverter(String formatter) {
        super(formatter);
    }

    @Override
    public Result<String> convertToModel(LocalDateTime temporal, ValueContext context) {
        return super.convertToModel(temporal);
    }

    @Override
    public LocalDateTime convertToPresentation(String date, ValueContext context) {
        if (date == null) {
            return null;
        }
        // Text that does not fit the pattern, such as a date with no time part, throws
        // DateTimeParseException; no error Result is returned.
        return LocalDateTime.parse(date, getDateTimeFormatter());
    }
}
