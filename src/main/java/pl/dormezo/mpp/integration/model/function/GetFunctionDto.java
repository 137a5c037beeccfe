/*
 * Function DTO extending the metadata fields with profile, region, arguments, categories,
 * description and body; toString includes the parent's fields.
 */
package pl.dormezo.mpp.integration.model.function;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiFunctionDto;

/**
 * Function metadata with its profile, arguments, categories and body.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class GetFunctionDto extends HyperonApiFunctionDto {
    private String profile;
    private String region;
    /**
     * Argument names in declaration order.
     */
    private List<String> arguments;
    private List<String> categories;
    private String description;
    private String body;
}
