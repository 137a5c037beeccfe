/*
 * Execution request that pairs a required context with the elements to execute.
 */
package pl.dormezo.mpp.integration.model.execution;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class MppExecutionData {

    @Getter
    @Setter
    @NotNull
    private MppExecutionCtx ctx;

    /**
     * Validation needs at least one element, so both a null and an empty list are rejected.
     */
    @Getter
    @Setter
    @NotNull
    @Size(min = 1)
    private List<MppElement> elements;
}
