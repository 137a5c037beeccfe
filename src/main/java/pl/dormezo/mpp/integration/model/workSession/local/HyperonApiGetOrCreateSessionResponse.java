/*
 * Response for getting or creating a work session, adding the session id to the fields of the
 * common API response.
 */
package pl.dormezo.mpp.integration.model.workSession.local;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import pl.dormezo.mpp.integration.common.HyperonApiResponse;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class HyperonApiGetOrCreateSessionResponse extends HyperonApiResponse {

    /**
     * Primitive int, so it reads 0 when unset.
     */
    @ApiModelProperty(example = "123")
    private int workSessionId;
}
