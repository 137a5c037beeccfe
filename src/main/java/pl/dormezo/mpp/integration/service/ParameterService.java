/*
 * Adds a parameter to a work session by its code, and reads a parameter's metadata within session
 * sid.
 */
package pl.dormezo.mpp.integration.service;

import pl.dormezo.mpp.integration.model.parameter.HyperonParameterMetadataResponse;
import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;

public interface ParameterService {

    int addParameterToWorkSession(String paramCode);

    HyperonParameterMetadataResponse getParameterMetadata(int sid, ParameterIdentifier parameterIdentifier);
}
