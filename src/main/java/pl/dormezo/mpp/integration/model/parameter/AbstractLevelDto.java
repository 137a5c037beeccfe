package pl.dormezo.mpp.integration.model.parameter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Fields shared by the input and output level DTOs.
 */
@Getter
@Setter
@EqualsAndHashCode
public abstract class AbstractLevelDto {
    protected String code;
    protected String label;
    protected String type;
}
