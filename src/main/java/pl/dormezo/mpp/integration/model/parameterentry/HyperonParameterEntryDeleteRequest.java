package pl.dormezo.mpp.integration.model.parameterentry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.swagger.annotations.ApiModelProperty;

/**
 * Removes the entries beginning with the key; an empty key removes all entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HyperonParameterEntryDeleteRequest extends AbstractParameterEntryRequest {
    @ApiModelProperty(example = "[key1, key2]")
    private String[] key;

    public String[] getKey() {
        return key;
    }

    public void setKey(String[] key) {
        this.key = key;
    }
}
