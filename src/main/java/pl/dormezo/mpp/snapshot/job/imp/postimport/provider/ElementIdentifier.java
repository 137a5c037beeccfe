package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;

/**
 * Key of a parameter, function or flow: the code alone for a global element, else the code with
 * its profile, region and version.
 */
@ToString
@EqualsAndHashCode
class ElementIdentifier {
    private final String code;
    private final String profileCode;
    private final String regionCode;
    private final String version;

    ElementIdentifier(String code) {
        this(code, null, null, null);
    }

    ElementIdentifier(String code, String profileCode, String regionCode, String version) {
        this.code = code;
        this.profileCode = profileCode;
        this.regionCode = regionCode;
        this.version = version;
    }

    static ElementIdentifier of(Parameterisable element) {
        if (StringUtils.isEmpty(element.getProfileCode())) {
            return new ElementIdentifier(element.getCode());
        }
        return new ElementIdentifier(element.getCode(), element.getProfileCode(), element.getRegionCode(),
                element.getRegionVersionNumber());
    }
}
