package pl.dormezo.mpp.integration.model.execution;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * One context entry: the path and its value.
 */
@Data
public class MppCtxProperty {
    @NotNull
    private String key;
    private String value;
}
