/*
 * Serializes a sample request with a private Jackson ObjectMapper and puts a fixed explanation in
 * front. Any serialization failure becomes an unchecked IllegalStateException.
 */
package pl.dormezo.mpp.integration.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.stereotype.Component;

/**
 * Builds the messages that show the client a well-formed request.
 */
@Component
public class HyperonApiJsonBuilder {

    /**
     * Uses Jackson's default settings, not any mapper configured elsewhere.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public String getBadRequestFormatMessage(Object requestExample) {
        try {
            return "Request body missing or malformed, expected e.g.: " + objectMapper.writeValueAsString(requestExample);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
