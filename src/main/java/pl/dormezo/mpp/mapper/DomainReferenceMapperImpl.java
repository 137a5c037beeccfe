/*
 * Implements DomainReferenceMapper. The list method sends each element through the single-element
 * toDto, which reads the element path twice. It walks the collection and parent links through
 * private helpers that check for null. A missing input or link yields null, except collection id,
 * which yields 0. A null or bracketless element path still throws inside getReferenceCodeFrom.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

//GENERATED CODE
public class DomainReferenceMapperImpl implements DomainReferenceMapper {

    @Override
    public List<DomainReferenceDto> toDto(List<DomainReference> model) {
        if ( model == null ) {
            return null;
        }

        // The list is sized to the input. Null elements become null entries because toDto returns
        // null for them, so the result keeps the input's size and order.
        List<DomainReferenceDto> list = new ArrayList<DomainReferenceDto>( model.size() );
        for ( DomainReference domainReference : model ) {
            list.add( toDto( domainReference ) );
        }

        return list;
    }

    @Override
    public DomainReferenceDto toDto(DomainReference model) {
        if ( model == null ) {
            return null;
        }

        DomainReferenceDto domainReferenceDto = new DomainReferenceDto();

        // Throws when the element path is null or has no brackets, as getReferenceCodeFrom does.
        domainReferenceDto.setCode( getReferenceCodeFrom( model.getElementPath() ) );
        domainReferenceDto.setCollectionId( modelCollectionId( model ) );
        domainReferenceDto.setCollectionCode( modelCollectionCode( model ) );
        domainReferenceDto.setParentId( modelParentId( model ) );
        domainReferenceDto.setPath( model.getElementPath() );

        return domainReferenceDto;
    }

    /**
     * Returns the primitive 0, not null, when there is no collection. A reference without a
     * collection therefore looks the same as one whose collection id is 0.
     */
    private int modelCollectionId(DomainReference domainReference) {
        if ( domainReference == null ) {
            return 0;
        }
        DomainTypeCollection collection = domainReference.getCollection();
        if ( collection == null ) {
            return 0;
        }
        int id = collection.getId();
        return id;
    }

    private String modelCollectionCode(DomainReference domainReference) {
        if ( domainReference == null ) {
            return null;
        }
        DomainTypeCollection collection = domainReference.getCollection();
        if ( collection == null ) {
            return null;
        }
        String code = collection.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    /**
     * The primitive parent id is boxed on return, so a missing parent gives null, unlike
     * modelCollectionId.
     */
    private Integer modelParentId(DomainReference domainReference) {
        if ( domainReference == null ) {
            return null;
        }
        DomainElement parent = domainReference.getParent();
        if ( parent == null ) {
            return null;
        }
        int id = parent.getId();
        return id;
    }
}
