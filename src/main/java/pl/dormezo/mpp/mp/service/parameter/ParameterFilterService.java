/*
 * Contract for saving, listing and deleting parameter filters, and for replacing an old pin name
 * with a new one.
 */
package pl.dormezo.mpp.mp.service.parameter;

import javax.validation.constraints.NotNull;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

public interface ParameterFilterService {

    Integer save(ParameterFilterDto parameterFilterDto);

    Collection<ParameterFilterDto> getAllFilters();

    void delete(ParameterFilterDto parameterFilterDto);

    void updateParametrizationPinName(@NotNull String oldPinName, @NotNull String newPinName);
}
