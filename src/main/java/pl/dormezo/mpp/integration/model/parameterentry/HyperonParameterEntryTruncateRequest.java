/*
 * Truncate request that adds nothing to the session and parameter identifier of its base.
 */
package pl.dormezo.mpp.integration.model.parameterentry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HyperonParameterEntryTruncateRequest extends AbstractParameterEntryRequest {
}
