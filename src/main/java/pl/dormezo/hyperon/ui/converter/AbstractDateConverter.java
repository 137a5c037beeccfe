/*
 * Holds a DateTimeFormatter pattern for its string-backed date converter subclasses, and builds a
 * new formatter from that pattern on every format or parse call.
 */
package pl.dormezo.hyperon.ui.converter;

import com.vaadin.data.Result;

import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;

import lombok.extern.slf4j.Slf4j;

@Slf4j
abstract class AbstractDateConverter {
    protected String formatter;

    AbstractDateConverter(String formatter) {
        this.formatter = formatter;
    }

    public AbstractDateConverter() {
    }

    protected Result<String> convertToModel(Temporal temporal) {
        // an empty field has no value to format
        if (temporal == null) {
            return Result.ok(null);
        }
        // A temporal that lacks a field the pattern needs, such as a LocalDate with an hour
        // pattern, makes format throw instead of returning an error Result.
        return Result.ok(DateTimeFormatter.ofPattern(formatter).format(temporal));
    }

    DateTimeFormatter getDateTimeFormatter() {
        return DateTimeFormatter.ofPattern(formatter);
    }
}
