// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.flow.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.oblevik.runtime.exception.OblevikRuntimeException;

public final class FlowDtoConverter {
  private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private FlowDtoConverter() {
  }

  public static FlowDto convertToDto(String body) {
    try {
      return body == null || body.isBlank() ? new FlowDto() : MAPPER.readValue(body, FlowDto.class);
    } catch (JsonProcessingException e) {
      throw new OblevikRuntimeException("invalid flow definition: " + e.getOriginalMessage(), e);
    }
  }

  public static String convertToString(FlowDto dto) {
    try {
      return MAPPER.writeValueAsString(dto);
    } catch (JsonProcessingException e) {
      throw new OblevikRuntimeException("cannot write flow definition", e);
    }
  }
}
