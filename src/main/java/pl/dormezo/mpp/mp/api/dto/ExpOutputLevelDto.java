/*
 * Carries two output-side flags of a parameter level, array and external, on top of
 * ExpParameterLevelDto, skipping unknown JSON keys.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings({"squid:S2160"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpOutputLevelDto extends ExpParameterLevelDto {

    // Either flag reads false when the JSON omits it.
    private boolean array;
    private boolean external;

    public boolean isArray() {
        return array;
    }

    public boolean isExternal() {
        return external;
    }

    public void setArray(final boolean array) {
        this.array = array;
    }

    public void setExternal(final boolean external) {
        this.external = external;
    }
}
