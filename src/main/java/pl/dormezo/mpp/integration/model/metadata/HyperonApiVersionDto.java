/*
 * One region version: its id, its number held as text, and a description.
 */
package pl.dormezo.mpp.integration.model.metadata;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One version of a region.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HyperonApiVersionDto {
    @ApiModelProperty(example = "1001")
    private Integer id;
    /**
     * Text rather than a number, as the example shows.
     */
    @ApiModelProperty(example = "1")
    private String number;
    private String description;
}
