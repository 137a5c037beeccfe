/*
 * Converts domain type collections. toDtoWithTypeData flattens a collection and its element type
 * into one DTO, and toModel builds a bare entity whose relations the caller fills in. The
 * single-item toDto is not overridden, so calling it throws UnsupportedOperationException from the
 * base class.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

@Component
public class DomainTypeCollectionConverter extends AbstractModelConverter<DomainTypeCollection, DomainTypeCollectionDto> {

    /**
     * The type fields describe the collection's element type; typeId is the owning type.
     */
    public DomainTypeCollectionDto toDtoWithTypeData(DomainTypeCollection model) {
        // Both the collection type and the owning type are dereferenced below, so a collection
        // missing either one, or a null model, throws NullPointerException.
        DomainType collType = model.getCollectionType();
        return new DomainTypeCollectionDto(model.getId(), model.getCode(), model.getName(), model.isMultiple(), model.isVisible(),
                model.getCollOrder(), model.getCreatedDate(), model.getCreatedBy(), model.getModifiedDate(), model.getModifiedBy(),
                collType.getCode(), collType.getName(), collType.getTypeNature(), model.getType().getId(), collType.getId());
    }

    /**
     * The owning type and the collection type are set by the caller.
     */
    @Override
    public DomainTypeCollection toModel(DomainTypeCollectionDto dto) {
        DomainTypeCollection model = new DomainTypeCollection();
        // When the DTO reports itself new, the id is not copied and the model keeps its default
        // id.
        if (!dto.isNew()) {
            model.setId(dto.getId());
        }
        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setMultiple(dto.isMultiple());
        model.setVisible(dto.isVisible());
        model.setCollOrder(dto.getCollOrder());
        // Only the creation audit fields are copied; the modified date and user are not taken from
        // the DTO.
        model.setCreatedBy(dto.getCreatedBy());
        model.setCreatedDate(dto.getCreatedDate());
        return model;
    }
}
