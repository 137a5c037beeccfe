/*
 * Converts DomainElement entities into basic or complete DTOs and back, and builds cached DTOs
 * from the runtime DomainObjectImpl. setMainData fills the fields shared by the basic and complete
 * forms. The toCompleteDto overloads add region version, collection type, profile and tags, and
 * can also add attributes, extra attributes and references. The runtime overload reads attribute
 * definitions from the type collection and matches values to them by code. toModel builds a new
 * entity with a profile that carries only a code.
 */
package pl.dormezo.mpp.mp.service.converter;

import io.oblevik.runtime.model.AttributeDefinition;
import io.oblevik.runtime.model.AttributeDefinitionImpl;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.RegionCached;
import io.oblevik.runtime.model.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCachedDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;

@Component
public class DomainElementConverter extends AbstractModelConverterWithProfile<DomainElement, DomainElementBasicDto> {
    /**
     * Helper converters are created with this component rather than injected.
     */
    private final TagConverter tagConverter = new TagConverter();
    private final DomainElementAttributeConverter attributeConverter = new DomainElementAttributeConverter();
    private final DomainElementExtraAttributeConverter extraAttributeConverter = new DomainElementExtraAttributeConverter();

    @Override
    public DomainElementBasicDto toDto(DomainElement model) {
        final DomainElementBasicDto dto = new DomainElementBasicDto(model.getCode());
        setMainData(model, dto);
        return dto;
    }

    /**
     * Parent and region version are optional; the collection is dereferenced without a check and
     * must be present.
     */
    private void setMainData(DomainElement model, DomainElementBasicDto dto) {
        dto.setId(model.getId());
        dto.setName(model.getName());
        dto.setHead(model.isHead());
        dto.setDescription(model.getDescription());

        if (model.getParent() != null) {
            dto.setParentId(model.getParent().getId());
        }

        if (model.getRegionVersion() != null) {
            dto.setRegionVersionId(model.getRegionVersion().getId());
            dto.setRegionCode(model.getRegionVersion().getRegionCode());
        }

        dto.setCollectionId(model.getCollection().getId());
        dto.setCollectionCode(model.getCollection().getCode());
        for (Tag cat : model.getCategories()) {
            dto.addTag(tagConverter.toDto(cat));
        }
    }

    @Override
    public DomainElement toModel(DomainElementBasicDto dto, String currentProfileCode) {
        // The entity and its profile are new objects holding only what the DTO carries; nothing is
        // loaded here.
        final DomainElement model = new DomainElement();
        DomainProfile profile = new DomainProfile();
        profile.setCode(getProfileCode(dto, currentProfileCode));
        model.setProfile(profile);

        // New DTOs leave the id unset so the entity is treated as new.
        if (!dto.isNew()) {
            model.setId(dto.getId());
        }
        model.setName(dto.getName());
        model.setDescription(dto.getDescription());
        // The code is trimmed, so a null code throws.
        model.setCode(dto.getCode().trim());
        for (TagDto tag : dto.getTags()) {
            model.addTag(tagConverter.toSimpleModel(tag));
        }

        return model;
    }

    /**
     * Only a full DomainElementDto carries a profile code; a blank or missing one falls back to
     * currentProfileCode, e.g. "  " gives the current profile.
     */
    private String getProfileCode(DomainElementBasicDto dto, String currentProfileCode) {
        if (dto instanceof DomainElementDto) {
            final String profileCode = ((DomainElementDto) dto).getProfileCode();
            if (StringUtils.isNotBlank(profileCode)) {
                return profileCode;
            }
        }
        return currentProfileCode;
    }

    public DomainElementDto toCompleteDto(DomainElement model) {
        return toCompleteDto(model, false);
    }

    public DomainElementDto toCompleteDto(DomainElement model, boolean fetchAttributes) {
        final DomainElementDto dto = new DomainElementDto(model.getCode());
        setMainData(model, dto);

        if (model.getRegionVersion() != null) {
            dto.setEditionDisable(model.getRegionVersion().isEditionDisable());
            // Region code ABC with version number 3 gives "ABC/3".
            dto.setRegionVersionInfo(model.getRegionVersion().getRegionCode() + "/" + model.getRegionVersion().getNumber());
            dto.setRegionNumber(model.getRegionVersion().getNumber());
        }

        dto.setCopyFromId(model.getCopyFromId());
        dto.setTypeNature(model.getCollection().getCollectionType().getTypeNature());
        dto.setCollectionTypeCode(model.getCollection().getCollectionType().getCode());
        dto.setMultiCollection(model.getCollection().isMultiple());
        dto.setProfileCode(model.getProfile().getCode());
        dto.setTags(getTagDtoList(model.getCategories(), tagConverter::toDto));

        // Attributes and extra attributes are converted only on request; otherwise the DTO keeps
        // its defaults.
        if (fetchAttributes) {
            dto.setAttributes(attributeConverter.toDto(model.getAttributes()));
            dto.setExtraAttributes(extraAttributeConverter.toDto(model.getExtraAttributes()));
        }
        return dto;
    }

    public DomainElementDto toCompleteDto(DomainElement model, boolean fetchAttributes, boolean fetchReferences) {
        DomainElementDto dto = toCompleteDto(model, fetchAttributes);
        // References are added through the shared mapper on top of the result of the two-argument
        // overload.
        if (fetchReferences) {
            dto.setReferences(MappersProvider.DOMAIN_REFERENCE_MAPPER.toDto(model.getReferences()));
        }
        return dto;
    }

    public DomainElementCachedDto toCompleteDto(DomainObjectImpl model) {
        // The region is dereferenced directly, so it must not be null; version info is filled only
        // when a version id is present.
        RegionCached region = model.getRegion();
        DomainElementCachedDto result = new DomainElementCachedDto(model.getId(), model.getCode(), model.getName(),
                model.getDescription(), model.isHead(), region.getVersionId(), region.getRegionCode());
        result.setParentId(model.getParentId());
        result.setSessionId(model.getSessionId());

        if (model.getRegion().getVersionId() != null) {
            result.setRegionVersionInfo(model.getRegion().getRegionCode() + "/" + model.getRegion().getVersionNumber());
            result.setRegionNumber(model.getRegion().getVersionNumber());
        }

        // A blank type nature leaves the field unset; a name not in TypeNature makes valueOf
        // throw.
        if (StringUtils.isNotBlank(model.getTypeNature())) {
            result.setTypeNature(TypeNature.valueOf(model.getTypeNature()));
        }
        result.setCollectionTypeCode(model.getCollectionType());
        // The collection is cast to DomainObjectTypeImpl, so any other implementation throws
        // ClassCastException.
        result.setMultiCollection(((DomainObjectTypeImpl)model.getCollection()).isMultiple());
        result.setCollectionId(((DomainObjectTypeImpl) model.getCollection()).getId());
        result.setCollectionCode(model.getCollection().getCode());
        result.setTags(getTagDtoList(model.getTagList(), tagConverter::runtimeModelToDto));

        processDynamicAttributes(model, result);
        processAttributes(model, result);
        result.setPath(getPathFrom(model));
        return result;
    }

    /**
     * A null collection gives a new empty list; otherwise each item is mapped in order.
     */
    private <T, G> List<G> getTagDtoList(Collection<T> tagList, Function<T, G> mapperFunction) {
        if (tagList == null) {
            return new ArrayList<>();
        }

        return tagList.stream().map(mapperFunction).collect(Collectors.toList());
    }

    private String getPathFrom(DomainObjectImpl model) {
        // A path ending in "]" is used as it is; any other path is replaced by the full path.
        if (model.getPath().endsWith("]")) {
            return model.getPath();
        } else {
            return model.getFullPath();
        }
    }

    private void processDynamicAttributes(DomainObjectImpl model, DomainElementCachedDto result) {
        // Each runtime raw type is mapped by name with valueOf, so its name must exist in
        // DomainObjectTypeAttributeValueType.
        for (DomainAttribute attr : model.getDynamicAttributes()) {
            result.getExtraAttributes().add(new DomainElementExtraAttrDto(attr.getId(), attr.getCode(), attr.getName(),
                    attr.getDescription(), attr.getType(), DomainObjectTypeAttributeValueType.valueOf(attr.getRawType().toString()),
                    attr.getRawValue()));
        }
    }

    /**
     * Makes one DTO per attribute definition of the type collection, not per value, so definitions
     * with no value still appear with only their defaults.
     */
    private void processAttributes(DomainObjectImpl model, DomainElementCachedDto result) {
        for (AttributeDefinition attr : model.getTypeCollection().getAttributeDefinitions()) {
            AttributeDefinitionImpl attrImpl = (AttributeDefinitionImpl) attr;
            DomainObjectTypeAttributeValueType refType = null;
            String refName = null;
            // A default reference is set only when both the default type and a non-blank default
            // value are present.
            if (attr.getDefaultType() != null && StringUtils.isNotBlank(attr.getDefaultValue())) {
                refType = DomainObjectTypeAttributeValueType.valueOf(attr.getDefaultType().name());
                refName = attr.getDefaultValue();
            }
            DomainElementAttributeDto dto = new DomainElementAttributeDto(attrImpl.getId(), attr.getGroupName(),
                    attr.getCode(), attr.getName(), attrImpl.getDescription(), refType, refName, attrImpl.getOrder());

            dto.setGroupOrder(attrImpl.getGroupOrder());

            // The loop does not stop at a match, so if several values share the code, the last one
            // wins.
            for (DomainAttribute attrValue : model.getAttributes()) {
                if (attrValue.getCode().equals(attr.getCode())) {
                    // Literal values are copied raw; other types go through DomainTypeValueDto,
                    // whose getValue gives the stored text.
                    if (attrValue.getRawType() == Type.LITERAL) {
                        dto.setValue(attrValue.getRawValue());
                    } else {
                        DomainTypeValueDto value = new DomainTypeValueDto(
                                DomainObjectTypeAttributeValueType.valueOf(attrValue.getRawType().name()),
                                attrValue.getRawValue());
                        dto.setValue(value.getValue());
                    }
                }
            }
            result.getAttributes().add(dto);
        }
    }

}
