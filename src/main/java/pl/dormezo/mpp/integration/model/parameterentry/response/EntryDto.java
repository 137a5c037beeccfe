package pl.dormezo.mpp.integration.model.parameterentry.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One found entry: the values of all its levels.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntryDto {
    private String[] values;
}
