/*
 * Reply listing region descriptors. The list starts empty with the no-argument constructor, and
 * Jackson drops it from JSON while it is empty.
 */
package pl.dormezo.mpp.integration.model.metadata;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import io.oblevik.runtime.engine.util.Printer;

import pl.dormezo.mpp.integration.common.HyperonApiResponse;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HyperonApiGetRegionsResponse extends HyperonApiResponse {

    @NotNull
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<HyperonApiRegionDto> regions = new ArrayList<>();

    /**
     * Hands formatting of the region list to Printer under the label "All regions" and wraps the
     * result in the class name and brackets.
     */
    @Override
    public String toString() {
        return "HyperonApiGetRegionsResponse[" + Printer.print(getRegions(), "All regions") + "]";
    }
}
