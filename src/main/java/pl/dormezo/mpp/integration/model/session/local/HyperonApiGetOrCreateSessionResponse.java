/*
 * Response payload that adds a single work session id to the fields of the HyperonApiResponse
 * base.
 */
package pl.dormezo.mpp.integration.model.session.local;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import pl.dormezo.mpp.integration.common.HyperonApiResponse;

/**
 * Equality and hash code cover the inherited base fields as well as workSessionId.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class HyperonApiGetOrCreateSessionResponse extends HyperonApiResponse {
    /**
     * This is a primitive int, so it reads 0 when the no-arg constructor is used.
     */
    @ApiModelProperty(example = "123")
    private int workSessionId;
}
