/*
 * Outcome of one pushed operation, paired with its request by the numeric id and carrying a result
 * status and an optional message.
 */
package pl.dormezo.mpp.integration.model.plugin;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import pl.dormezo.mpp.integration.model.objects.result.ResultStatus;

/**
 * Outcome of one pushed operation.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PushResponseDto {
    private int id;
    private ResultStatus status;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String message;

    /**
     * Outcome without text; the null message is then left out of the JSON.
     */
    public PushResponseDto(int id, ResultStatus status) {
        this(id, status, null);
    }
}
