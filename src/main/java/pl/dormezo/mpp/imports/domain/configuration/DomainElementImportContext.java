/*
 * Holds what the configuration importers need for one domain element: the XML element, the
 * existing DTO if any, and one DomainConfigurationImportContext each for attributes, extra
 * attributes and references. of builds the three sub-contexts from the same XML element and DTO
 * and takes the DomainImportStatus from the surrounding DomainImportContext. Importers such as
 * DomainElementExtraAttributeImporter set the sub-contexts' difference flags, so isDifference
 * gives a meaningful answer only after they have run; it also compares tag names between the XML
 * and the DTO.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import static java.util.Objects.isNull;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

/**
 * domainElementDto may be null for an element with no existing DTO, as marked in of.
 */
@Builder
record DomainElementImportContext(
                                  DomainElement xmlElement,
                                  DomainElementDto domainElementDto,
                                  DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> attributesImportContext,
                                  DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> extraAttributesImportContext,
                                  DomainConfigurationImportContext<DomainReferenceDto, Reference> referencesImportContext,
                                  DomainElementImportParams params,
                                  DomainImportContext domainImportContext,
                                  DomainImportStatus domainImportStatus
) {

    /**
     * The status is read from domainImportContext rather than passed in, so this element context
     * reports into the status held by the import context.
     */
    static DomainElementImportContext of(@NonNull DomainElement xmlElement,
                                         @Nullable DomainElementDto domainElementDto,
                                         @NonNull DomainImportContext domainImportContext,
                                         DomainElementImportParams params) {

        return DomainElementImportContext.builder()
                .xmlElement(xmlElement)
                .domainElementDto(domainElementDto) // Nullable
                .attributesImportContext(attributesImportContext(xmlElement, domainElementDto))
                .extraAttributesImportContext(extraAttributesImportContext(xmlElement, domainElementDto))
                .referencesImportContext(referencesImportContext(xmlElement, domainElementDto))
                .domainImportContext(domainImportContext)
                .domainImportStatus(domainImportContext.getDomainImportStatus())
                .params(params)
                .build();
    }

    /**
     * Each sub-context gets the DTO's collection type code (null without a DTO), the existing list
     * (empty without a DTO) and the XML list (empty when the XML section is absent), so a missing
     * DTO or section yields an empty list rather than null.
     */
    private static DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> attributesImportContext(DomainElement xmlElement, DomainElementDto domainElementDto) {
        return new DomainConfigurationImportContext<>(
                isNull(domainElementDto) ? null : domainElementDto.getCollectionTypeCode(),
                isNull(domainElementDto) ? Collections.emptyList() : domainElementDto.getAttributes(),
                isNull(xmlElement.getDomainAttributes()) ? Collections.emptyList() : xmlElement.getDomainAttributes().getDomainAttribute()
        );
    }

    /**
     * Built the same way from the extra-attribute lists; this is the sub-context
     * DomainElementExtraAttributeImporter reads and fills.
     */
    private static DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> extraAttributesImportContext(DomainElement xmlElement, DomainElementDto domainElementDto) {
        return new DomainConfigurationImportContext<>(
                isNull(domainElementDto) ? null : domainElementDto.getCollectionTypeCode(),
                isNull(domainElementDto) ? Collections.emptyList() : domainElementDto.getExtraAttributes(),
                isNull(xmlElement.getDomainExtraAttrs()) ? Collections.emptyList() : xmlElement.getDomainExtraAttrs().getDomainExtraAttr()
        );
    }

    private static DomainConfigurationImportContext<DomainReferenceDto, Reference> referencesImportContext(DomainElement xmlElement, DomainElementDto domainElementDto) {
        return new DomainConfigurationImportContext<>(
                isNull(domainElementDto) ? null : domainElementDto.getCollectionTypeCode(),
                isNull(domainElementDto) ? Collections.emptyList() : domainElementDto.getReferences(),
                isNull(xmlElement.getReferences()) ? Collections.emptyList() : xmlElement.getReferences().getReference()
        );
    }

    /**
     * Short-circuits: the tag comparison runs only when none of the three sub-contexts reports a
     * difference.
     */
    boolean isDifference() {
        return attributesImportContext.isDifference()
                || extraAttributesImportContext.isDifference()
                || referencesImportContext.isDifference()
                || isTagChanged();
    }

    private boolean isTagChanged() {
        // Two empty tag sets count as no change without building the name list.
        if (domainElementDto.getTags().isEmpty() && areXmlElementTagsEmpty()) {
            return false;
        }
        List<String> domainElementDtoTagsName = domainElementDto.getTags().stream().map(TagDto::getName).collect(Collectors.toList());
        // isEqualCollection compares as multisets, ignoring order but counting repeats: XML [a, b]
        // against DTO [b, a] is no change, while XML [a, a] against DTO [a] is a change.
        return !CollectionUtils.isEqualCollection(
                xmlElement.getTags() == null ? Collections.emptyList() : xmlElement.getTags().getTagName(),
                domainElementDtoTagsName);
    }

    private boolean areXmlElementTagsEmpty() {
        // A tags element with an empty name list is treated the same as no tags element.
        return xmlElement.getTags() == null || xmlElement.getTags().getTagName().isEmpty();
    }

    /**
     * Comes from the import-wide configuration, not from the per-element params.
     */
    boolean isDeleteUnused() {
        return domainImportContext.getImportConfiguration().isDeleteUnused();
    }

    /**
     * Taken from the XML element, so it is available even when there is no existing DTO.
     */
    String getElementCode() {
        return xmlElement.getCode();
    }
}
