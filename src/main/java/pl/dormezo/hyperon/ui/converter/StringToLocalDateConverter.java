/*
 * Binds a LocalDate field to a String model value: convertToModel formats the date with the
 * inherited pattern, and convertToPresentation parses stored text back with the same pattern.
 */
package pl.dormezo.hyperon.ui.converter;

import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

import java.time.LocalDate;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StringToLocalDateConverter extends AbstractDateConverter implements Converter<LocalDate, String> {
    private static final long serialVersionUID = 6419484988874633115L;

    public StringToLocalDateConverter(String formatter) {
        super(formatter);
    }

    @Override
    public Result<String> convertToModel(LocalDate temporal, ValueContext context) {
        return super.convertToModel(temporal);
    }

    @Override
    public LocalDate convertToPresentation(String date, ValueContext context) {
        if (date == null) {
            return null;
        }
        // Text that does not fit the pattern throws DateTimeParseException here; no error Result
        // is returned.
        return LocalDate.parse(date, getDateTimeFormatter());
    }
}
