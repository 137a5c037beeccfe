/*
 * Search request whose accessors, equals, hashCode and toString are generated by Lombok. toString
 * includes the parent's text, but equals and hashCode compare only the two fields declared here.
 */
package pl.dormezo.mpp.integration.model.parameterentry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HyperonParameterEntrySearchRequest extends AbstractParameterEntryRequest {

    /**
     * Maps a level code to the value to search for at that level, as the example shows.
     */
    @ApiModelProperty(example = "{level1_code : search_value}")
    private Map<String, String> levels;

    private SearchConfiguration searchConfiguration;
}
