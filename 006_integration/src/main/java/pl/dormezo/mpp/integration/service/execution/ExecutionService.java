package pl.dormezo.mpp.integration.service.execution;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.mpp.integration.model.execution.MppElement;

/**
 * Runs one element against the context; unsupported element types yield null.
 */
public interface ExecutionService {

    Object execute(MppElement mppElement, HyperonContext ctx);

}
