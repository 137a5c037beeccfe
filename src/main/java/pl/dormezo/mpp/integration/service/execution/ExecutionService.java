/*
 * Contract for running one MppElement against an OblevikContext and returning its result.
 */
package pl.dormezo.mpp.integration.service.execution;

import io.oblevik.runtime.core.OblevikContext;
import pl.dormezo.mpp.integration.model.execution.MppElement;

public interface ExecutionService {

    Object execute(MppElement mppElement, OblevikContext ctx);

}
