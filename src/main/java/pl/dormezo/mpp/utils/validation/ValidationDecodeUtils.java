/*
 * Reports whether a string decodes as a named simple type: the lowercase type name selects an
 * engine decoder, and a non-null decode result counts as success. Decoder exceptions are logged
 * and become false, so callers see only a boolean.
 */
package pl.dormezo.mpp.utils.validation;

import com.google.common.collect.ImmutableMap;

import io.oblevik.runtime.core.OblevikContext;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationDecodeUtils {

    private static final Logger log = LoggerFactory.getLogger(ValidationDecodeUtils.class);

    /**
     * Keys are lowercase type names, and callers must lowercase the type before lookup.
     */
    private static final ImmutableMap<String, Function<String, Boolean>> exampleMap = ImmutableMap.<String, Function<String, Boolean>>builder()
            .put("integer", value -> OblevikContext.getIntegerType().decode(value) != null)
            .put("boolean", value -> OblevikContext.getBooleanType().decode(value) != null)
            .put("date", value -> OblevikContext.getDateType().decode(value) != null)
            .put("datetime", value -> OblevikContext.getDatetimeType().decode(value) != null)
            .put("localdate", value -> OblevikContext.getLocalDateType().decode(value) != null)
            .put("localdatetime", value -> OblevikContext.getLocalDateTimeType().decode(value) != null)
            .put("number", value -> OblevikContext.getNumberType().decode(value) != null)
            .put("string", value -> OblevikContext.getStringType().decode(value) != null)
            .build();

    /**
     * Throwing blocks instantiation, even through reflection.
     */
    private ValidationDecodeUtils() {
        throw new UnsupportedOperationException();
    }

    public static boolean isSimpleValueDecoded(String type, String value) {
        // An unknown or non-lowercase name falls back to the string decoder; for example "Integer"
        // is not a key, so "abc" is checked as a string.
        try {
            // Types with no entry fall back to the string decoder.
            return exampleMap.getOrDefault(type, v -> OblevikContext.getStringType().decode(v) != null)
                    .apply(value);
        } catch (Exception e) {
            // The empty message still logs the stack trace; ParameterEntryValidator turns the
            // false result into a HyperonException.
            log.error("", e);
            return false;
        }
    }


}
