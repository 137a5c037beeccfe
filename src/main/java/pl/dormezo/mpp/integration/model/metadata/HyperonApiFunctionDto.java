/*
 * Describes one function entry in metadata replies: an id, code, type and checksum, plus an
 * optional region id and version. Lombok generates the accessors and toString, and the Swagger
 * examples document each field.
 */
package pl.dormezo.mpp.integration.model.metadata;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class HyperonApiFunctionDto {

    @NotNull
    @ApiModelProperty(example = "123")
    private int id;

    @NotNull
    @ApiModelProperty(example = "com.dormezo.function.extample")
    private String code;

    @NotNull
    @ApiModelProperty(example = "GROOVY")
    private String type;

    /**
     * Jackson leaves this field out of JSON output when it is null, and version below follows the
     * same rule.
     */
    @ApiModelProperty(example = "101")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer regionId;

    @ApiModelProperty(example = "1")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String version;

    @NotNull
    @ApiModelProperty(example = "1dEaf3")
    private String checksum;
}
