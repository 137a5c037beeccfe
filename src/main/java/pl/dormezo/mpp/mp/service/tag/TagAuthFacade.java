/*
 * Declares lookups giving, as strings, the rights the user lacks to modify a given parameter or
 * function.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public interface TagAuthFacade {

    Set<String> getUserMissingRightsToModifyParameter(ParameterDto pardto);

    Set<String> getUserMissingRightsToModifyFunction(final FunctionDto fundto);
}
