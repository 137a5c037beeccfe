/*
 * Builds a domain reference DTO from an imported XML reference by copying its path and tagging it
 * with the owning collection's code and id.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

@Component
class DomainElementReferenceFactory {

    /**
     * A null xmlRef or collection throws NullPointerException on first access.
     */
    DomainReferenceDto create(Reference xmlRef, DomainTypeCollectionDto collection) {
        DomainReferenceDto referenceDto = new DomainReferenceDto();
        referenceDto.setPath(xmlRef.getPath());
        referenceDto.setCollectionCode(collection.getCode());
        referenceDto.setCollectionId(collection.getId());
        return referenceDto;
    }
}
