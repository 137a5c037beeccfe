package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A reference from a domain element (parentId) to another element, given by its path, within a
 * collection. Listed among the collection elements, so it is one of them.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DomainReferenceDto extends DomainElementBasicDto {

    private String path;

    public DomainReferenceDto() {
        super("");
        this.id = -1;
    }

    public DomainReferenceDto(int id, String code, String name, boolean head, Integer regionVersionId, String regionCode) {
        super(id, code, name, null, head, regionVersionId, regionCode);
    }

    public DomainReferenceDto(DomainReferenceDto source) {
        super(source);
        this.path = source.path;
    }

    /**
     * A negative id marks a reference whose element was not found.
     */
    public boolean isBroken() {
        return id < 0;
    }
}
