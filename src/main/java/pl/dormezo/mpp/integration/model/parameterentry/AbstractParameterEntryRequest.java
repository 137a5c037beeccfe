package pl.dormezo.mpp.integration.model.parameterentry;

import pl.dormezo.mpp.integration.model.parameter.AbstractParameterRequest;

/**
 * Base of the parameter entry requests: the work session id and the parameter identifier.
 */
public abstract class AbstractParameterEntryRequest extends AbstractParameterRequest {
}
