/*
 * Identifies a parameter by code plus optional profile, region and version; Lombok equals and
 * hashCode compare all four fields.
 */
package pl.dormezo.mpp.mp.api.dto.parameter;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ParameterIdentifier {
    private final String parameterCode;
    private String profileCode;
    private String regionCode;
    private String version;

    /**
     * Profile, region and version stay null, so this equals only identifiers with the same code
     * and those three also null.
     */
    public ParameterIdentifier(String parameterCode) {
        this.parameterCode = parameterCode;
    }

    public ParameterIdentifier(String parameterCode, ParFunRegionInfoModel regionInfo) {
        // Pulls the three values from regionInfo; a null regionInfo throws NullPointerException.
        this(parameterCode, regionInfo.getProfileCode(), regionInfo.getRegionCode(), regionInfo.getVersionNumber());
    }

}
