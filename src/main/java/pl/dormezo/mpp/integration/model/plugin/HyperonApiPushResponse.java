/*
 * Response of a push call that adds a collection of per-item details to the parent response. The
 * constructor and the setter both store the given collection as it is.
 */
package pl.dormezo.mpp.integration.model.plugin;

import java.util.Collection;

import pl.dormezo.mpp.integration.common.HyperonApiResponse;

public class HyperonApiPushResponse extends HyperonApiResponse {

    /**
     * The field has package-private access, so classes in this package can read it without the
     * getter.
     */
    Collection<PushResponseDto> responseDetails;

    public Collection<PushResponseDto> getResponseDetails() {
        return responseDetails;
    }

    public void setResponseDetails(final Collection<PushResponseDto> responseDetails) {
        this.responseDetails = responseDetails;
    }

    public HyperonApiPushResponse(final Collection<PushResponseDto> responseDetails) {
        this.responseDetails = responseDetails;
    }
}
