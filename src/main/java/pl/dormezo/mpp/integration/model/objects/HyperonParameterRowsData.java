package pl.dormezo.mpp.integration.model.objects;

import java.util.List;

import lombok.Data;

/**
 * Rows to add to a parameter, each row holding the values of all its levels.
 */
@Data
public class HyperonParameterRowsData {
    private List<String[]> rows;
}
