/*
 * Builds a fresh DomainElementDto for import from an existing element's id and head flag, the
 * parent's id, the profile code and the XML element's collection code.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

@Component
class DomainElementFactory {
    /**
     * xmlElement must not be null, while parent and element may be.
     */
    DomainElementDto createBasicElementDto(String profileCode, DomainElementDto parent, DomainElementDto element, DomainElement xmlElement) {
        DomainElementDto dto = createElementDto(element);
        dto.setProfileCode(profileCode);
        dto.setParentId(parent == null ? null : parent.getId());
        dto.setCollectionCode(xmlElement.getCollectionCode());
        return dto;
    }

    private DomainElementDto createElementDto(DomainElementDto element) {
        DomainElementDto dto = new DomainElementDto();
        if (element == null) {
            // With no existing element, the id becomes -1 and head keeps its default.
            dto.setId(-1);
            return dto;
        }
        dto.setId(element.getId());
        dto.setHead(element.isHead());
        return dto;
    }
}
