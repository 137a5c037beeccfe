/*
 * Execution context holding a property list; bean validation rejects a null list but accepts an
 * empty one.
 */
package pl.dormezo.mpp.integration.model.execution;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class MppExecutionCtx {

    @Getter
    @Setter
    @NotNull
    private List<MppCtxProperty> properties;

}
