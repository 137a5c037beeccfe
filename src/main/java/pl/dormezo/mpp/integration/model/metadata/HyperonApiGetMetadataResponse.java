/*
 * Bundles profile codes, regions and functions into one reply. With the no-argument constructor
 * each list starts empty. The all-arguments constructor takes the lists in field order: profiles,
 * regions, functions.
 */
package pl.dormezo.mpp.integration.model.metadata;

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
public class HyperonApiGetMetadataResponse extends HyperonApiResponse {

    @NotNull
    private List<String> profiles = new ArrayList<>();

    @NotNull
    private List<HyperonApiRegionDto> regions = new ArrayList<>();

    @NotNull
    private List<HyperonApiFunctionDto> functions = new ArrayList<>();
}
