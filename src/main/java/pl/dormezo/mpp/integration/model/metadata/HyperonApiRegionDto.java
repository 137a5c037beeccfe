/*
 * Describes a region by id, code and owning profile, holding its versions in insertion order and
 * naming the active one separately. The two-argument constructor fills only id and code, and
 * addVersion appends to the version list.
 */
package pl.dormezo.mpp.integration.model.metadata;

import io.swagger.annotations.ApiModelProperty;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class HyperonApiRegionDto {

    @ApiModelProperty(example = "101")
    private int id;

    @ApiModelProperty(example = "com.dormezo.function.example")
    private String code;

    @ApiModelProperty(example = "TEST_PROFILE")
    private String profile;

    /**
     * Starts empty so that addVersion works on a fresh object without a prior setVersions call.
     */
    private List<HyperonApiVersionDto> versions = new LinkedList<>();

    @ApiModelProperty(example = "1")
    private String activeVersion;

    public HyperonApiRegionDto(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public void addVersion(HyperonApiVersionDto version) {
        versions.add(version);
    }
}
