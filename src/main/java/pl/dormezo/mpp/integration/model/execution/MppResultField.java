package pl.dormezo.mpp.integration.model.execution;

import lombok.Data;

/**
 * One value of a result row; field is null for plain literal values.
 */
@Data
public class MppResultField {
    private String field;
    private String value;
}
