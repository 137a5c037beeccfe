/*
 * Names one version of a region by its profile, region and version codes. Jackson builds it
 * through the annotated constructor from the matching JSON properties, and Lombok supplies the
 * accessors and a toString of the form HyperonVersionIdentifier(profile=..., region=...,
 * version=...).
 */
package pl.dormezo.mpp.integration.model.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class HyperonVersionIdentifier {

    @NotNull
    @ApiModelProperty(example = "TEST_PROFILE")
    private String profile;

    @NotNull
    @ApiModelProperty(example = "TEST_REGION")
    private String region;

    @NotNull
    @ApiModelProperty(example = "1")
    private String version;

    @JsonCreator
    public HyperonVersionIdentifier(@JsonProperty("profile") String profile,
                                    @JsonProperty("region") String region,
                                    @JsonProperty("version") String version) {
        this.profile = profile;
        this.region = region;
        this.version = version;
    }
}
