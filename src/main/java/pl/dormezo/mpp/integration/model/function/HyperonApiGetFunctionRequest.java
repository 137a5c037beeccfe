package pl.dormezo.mpp.integration.model.function;

import java.util.List;

import lombok.Data;

/**
 * Bound from query parameters; no ids means all functions.
 */
@Data
public class HyperonApiGetFunctionRequest {
    private List<Integer> ids;
}
