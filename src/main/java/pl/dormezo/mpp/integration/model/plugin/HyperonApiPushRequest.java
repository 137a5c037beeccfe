package pl.dormezo.mpp.integration.model.plugin;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Operations pushed from the IDE plugin, answered one by one in id order.
 */
@Data
public class HyperonApiPushRequest {
    @NotNull
    @Valid
    private List<PushDto> operations;
}
