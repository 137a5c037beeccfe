package pl.dormezo.mpp.integration.model.parameter;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import pl.dormezo.mpp.integration.model.objects.HyperonVersionIdentifier;

/**
 * Names a parameter by code and, for a regional one, by region version; a null version means the
 * non-regional or active version.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParameterIdentifier {
    @NotNull
    private String code;
    private HyperonVersionIdentifier version;
}
