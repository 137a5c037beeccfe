/*
 * Jackson deserializer that returns the current token's text with leading and trailing whitespace
 * removed, e.g. "  abc " becomes "abc".
 */
package pl.dormezo.mpp.imports.parameter.excel;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * String's trim deserializer.
 */
public class StringTrimmingDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        String value = jsonParser.getText();
        // StringUtils.trim returns null for null input instead of throwing.
        return StringUtils.trim(value);
    }
}
