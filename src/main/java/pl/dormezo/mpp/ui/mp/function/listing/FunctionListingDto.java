package pl.dormezo.mpp.ui.mp.function.listing;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

/**
 * Function listing row: the shared fields plus the function type and its details.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class FunctionListingDto extends ParametrizationListingDto {

    private String type;
    private String details;
}
