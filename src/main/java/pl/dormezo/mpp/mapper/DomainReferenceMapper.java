/*
 * Declares a MapStruct mapper that turns domain references into DTOs. Only code, collection id and
 * code, parent id and path are filled; the other DTO fields are left unset. The element path feeds
 * two targets: it is copied as path and, through the referenceCode helper, becomes code.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;

import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

@Mapper
public interface DomainReferenceMapper {

    List<DomainReferenceDto> toDto(List<DomainReference> reference);

    @Named("referenceCode")
    default String getReferenceCodeFrom(String path) {
        // Takes the text between the last '[' and the last ']'. For "a[x]/b[y]" start is 6 and end
        // is 8, giving "y". With no brackets both indexes are -1 and substring(0, -1) throws, and
        // a null path throws too.
        int start = path.lastIndexOf('[');
        int end = path.lastIndexOf(']');
        return path.substring(start + 1, end);
    }

    @Mapping(target = "code", source = "elementPath", qualifiedByName = "referenceCode")
    @Mapping(target = "collectionId", source = "collection.id")
    @Mapping(target = "collectionCode", source = "collection.code")
    @Mapping(target = "parentId", source = "parent.id")
    @Mapping(target = "path", source = "elementPath")
    @Mapping(target = "id", ignore = true)
    @Mapping(target = "name", ignore = true)
    @Mapping(target = "description", ignore = true)
    @Mapping(target = "head", ignore = true)
    @Mapping(target = "regionVersionId", ignore = true)
    @Mapping(target = "regionCode", ignore = true)
    @Mapping(target = "tags", ignore = true)
    @Mapping(target = "readAccessControlTags", ignore = true)
    @Mapping(target = "writeAccessControlTags", ignore = true)
    @Mapping(target = "tagsName", ignore = true)
    DomainReferenceDto toDto(DomainReference reference);

}
