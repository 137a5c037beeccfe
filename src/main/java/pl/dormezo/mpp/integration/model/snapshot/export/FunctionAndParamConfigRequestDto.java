package pl.dormezo.mpp.integration.model.snapshot.export;

import java.util.Set;

import lombok.Data;

/**
 * Export settings of functions or parameters; nameStartsWith keeps only codes with those prefixes.
 */
@Data
public class FunctionAndParamConfigRequestDto {
    private boolean fromSession;
    private boolean removeElementsNotInSnapshot;
    private Set<String> nameStartsWith;
}
