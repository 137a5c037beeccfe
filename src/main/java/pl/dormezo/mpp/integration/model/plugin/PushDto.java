package pl.dormezo.mpp.integration.model.plugin;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * One pushed operation; the id pairs it with its response.
 */
@Data
public class PushDto {
    private int id;
    @NotNull
    private OperationDto details;
}
