package pl.dormezo.mpp.integration.model.parameter;

/**
 * Asks for a parameter's metadata; a sid of 0 reads the head version.
 */
public class HyperonParameterMetadataRequest extends AbstractParameterRequest {
}
