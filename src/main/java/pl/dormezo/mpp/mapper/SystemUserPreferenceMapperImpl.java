/*
 * Hand-written Spring bean performing the preference conversions declared by
 * SystemUserPreferenceMapper. Each direction copies only id, key and value into a new object and
 * returns null for null input.
 */
package pl.dormezo.mpp.mapper;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;

@Component
public class SystemUserPreferenceMapperImpl implements SystemUserPreferenceMapper {

	@Override
	public SystemUserPreferenceJPA toModel(SystemUserPreference dto) {
		if (dto == null) {
			return null;
		}

		SystemUserPreferenceJPA systemUserPreferenceJPA = new SystemUserPreferenceJPA();

		systemUserPreferenceJPA.setId(dto.getId());
		systemUserPreferenceJPA.setKey(dto.getKey());
		// The user association is left unset, matching the ignore rule on the interface, so the
		// entity comes back without an owning user.
		systemUserPreferenceJPA.setValue(dto.getValue());

		return systemUserPreferenceJPA;
	}

	@Override
	public SystemUserPreference toDto(SystemUserPreferenceJPA model) {
		if (model == null) {
			return null;
		}

		SystemUserPreference systemUserPreference = new SystemUserPreference();

		systemUserPreference.setId(model.getId());
		systemUserPreference.setKey(model.getKey());
		systemUserPreference.setValue(model.getValue());

		return systemUserPreference;
	}
}
