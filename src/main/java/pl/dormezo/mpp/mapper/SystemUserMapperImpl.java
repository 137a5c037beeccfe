/*
 * Converts system users between the JPA entity and the authorization DTO in both directions,
 * copying field by field, as a Spring bean implementing SystemUserMapper. Null input yields null,
 * and the list method reuses the single-item conversion for each element.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

@Component
public class SystemUserMapperImpl implements SystemUserMapper {

	@Override
	public SystemUser toDto(SystemUserJPA model) {
		if (model == null) {
			return null;
		}

		SystemUser systemUser = new SystemUser();

		systemUser.setPassword(model.getPassword());
		systemUser.setEmail(model.getEmail());
		systemUser.setId(model.getId());
		systemUser.setLogin(model.getLogin());
		systemUser.setFirstName(model.getFirstName());
		systemUser.setLastName(model.getLastName());
		systemUser.setStatus(model.getStatus());
		// The timestamp is wrapped in a fresh Date so the DTO holds its own instance. createDate
		// must be non-null here, since getTime is called on it directly.
		systemUser.setCreateDate(new Date(model.getCreateDate().getTime()));

		return systemUser;
	}

	@Override
	public SystemUserJPA toModel(SystemUser dto) {
		if (dto == null) {
			return null;
		}

		SystemUserJPA systemUserJPA = new SystemUserJPA();

		systemUserJPA.setId(dto.getId());
		systemUserJPA.setLogin(dto.getLogin());
		systemUserJPA.setPassword(dto.getPassword());
		systemUserJPA.setFirstName(dto.getFirstName());
		systemUserJPA.setLastName(dto.getLastName());
		systemUserJPA.setEmail(dto.getEmail());
		systemUserJPA.setCreateDate(dto.getCreateDate());

		systemUserJPA.setStatus(dto.getStatus());

		return systemUserJPA;
	}

	@Override
	public List<SystemUserJPA> toModel(List<SystemUser> dto) {
		if (dto == null) {
			return null;
		}

		// The list is presized to the input length and keeps its order. Null elements become null
		// entries, so [a, null] maps to [A, null].
		List<SystemUserJPA> list = new ArrayList<>(dto.size());
		for (SystemUser systemUser : dto) {
			list.add(toModel(systemUser));
		}

		return list;
	}
}
