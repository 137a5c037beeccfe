/*
 * Converts domain types. toDto copies the type's own fields into a DTO, and
 * toModelWithoutRelationship builds an entity tied to the caller's profile code. The plain toModel
 * is not overridden, so it throws UnsupportedOperationException from the base class.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

@Component
public class DomainTypeConverter extends AbstractModelConverter<DomainType, DomainTypeDto> {

    @Override
    public DomainTypeDto toDto(DomainType model) {
        // There is no null check, so a null model throws NullPointerException.
        return new DomainTypeDto(model.getId(), model.getCode(), model.getName(), model.getTypeNature(), model.isRootType(),
                model.getCreatedBy(), model.getCreatedDate(), model.getModifiedBy(), model.getModifiedDate(), model.getDescription());
    }

    /**
     * Only the type's own fields; its attributes and collections are left empty. A new dto keeps id 0.
     */
    public DomainType toModelWithoutRelationship(DomainTypeDto dto, String currentProfileCode) {
        DomainType model = new DomainType();
        if (!dto.isNew()) {
            model.setId(dto.getId());
        }
        // The profile is a fresh object carrying only the code, not one read from storage.
        DomainProfile profile = new DomainProfile();
        profile.setCode(currentProfileCode);
        model.setProfile(profile);
        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setTypeNature(dto.getTypeNature());
        model.setRootType(dto.isRootType());
        model.setDescription(dto.getDescription());
        // As with collections, only the creation audit fields come from the DTO.
        model.setCreatedBy(dto.getCreatedBy());
        model.setCreatedDate(dto.getCreatedDate());
        return model;
    }
}
