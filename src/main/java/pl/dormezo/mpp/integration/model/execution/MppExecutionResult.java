/*
 * Result of executing one element, pairing that element with the value it produced.
 */
package pl.dormezo.mpp.integration.model.execution;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class MppExecutionResult {

    @Getter
    @Setter
    @Size(min = 1)
    private MppElement element;

    /**
     * Typed as Object so any result shape can be returned, and it stays null when the no-argument
     * constructor is used.
     */
    @Getter
    @Setter
    @ApiModelProperty(example = "response example")
    private Object resultValue;

    public MppExecutionResult(final MppElement element, final Object resultValue) {
        this.element = element;
        this.resultValue = resultValue;
    }

    /**
     * Leaves both fields null so they can be filled through the setters.
     */
    public MppExecutionResult() {
    }
}
