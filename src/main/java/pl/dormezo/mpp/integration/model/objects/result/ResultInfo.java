package pl.dormezo.mpp.integration.model.objects.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message of an API result with its status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultInfo {
    private ResultStatus status;
    private String message;
}
