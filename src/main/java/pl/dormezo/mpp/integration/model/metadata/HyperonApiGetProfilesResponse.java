/*
 * Reply holding profile codes, which addProfile appends one at a time to the list created with the
 * object.
 */
package pl.dormezo.mpp.integration.model.metadata;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import pl.dormezo.mpp.integration.common.HyperonApiResponse;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HyperonApiGetProfilesResponse extends HyperonApiResponse {

    /**
     * Jackson omits the list from JSON when it is empty or null, so a reply without profiles
     * carries no profiles key.
     */
    @NotNull
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @ApiModelProperty(example = "[TEST_PROFILE, DEMO]")
    private List<String> profiles = new ArrayList<>();

    /**
     * Adds straight to the list, so order of calls is kept and duplicates are allowed.
     */
    public void addProfile(String profileCode) {
        this.profiles.add(profileCode);
    }
}
