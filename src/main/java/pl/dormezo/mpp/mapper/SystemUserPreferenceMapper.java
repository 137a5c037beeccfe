/*
 * Declares the MapStruct mapping between the preference DTO and its entity for Spring injection.
 * The entity's user link is never filled from the DTO, and toDto reuses the same rules inverted.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;

@Mapper(componentModel = "spring")
public interface SystemUserPreferenceMapper {

	@Mapping(target = "user", ignore = true)
	SystemUserPreferenceJPA toModel(SystemUserPreference dto);

	@InheritInverseConfiguration
	SystemUserPreference toDto(SystemUserPreferenceJPA model);

}
