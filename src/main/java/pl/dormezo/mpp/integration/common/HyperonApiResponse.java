package pl.dormezo.mpp.integration.common;

import lombok.EqualsAndHashCode;

/**
 * Base of the integration API responses.
 */
@EqualsAndHashCode
public abstract class HyperonApiResponse {
}
