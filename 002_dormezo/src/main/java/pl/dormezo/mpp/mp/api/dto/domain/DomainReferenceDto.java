package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A reference from a domain element (parentId) to another element, given by its path, within a
 * collection.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DomainReferenceDto extends AbstractCommonDto {

    private String path;
    private int collectionId;
    private String collectionCode;
    private Integer parentId;
    private boolean head;
    private Integer regionVersionId;
    private String regionCode;

    public DomainReferenceDto() {
        super("");
        this.id = -1;
    }

    public DomainReferenceDto(int id, String code, String name, boolean head, Integer regionVersionId, String regionCode) {
        super(code);
        this.id = id;
        this.name = name;
        this.head = head;
        this.regionVersionId = regionVersionId;
        this.regionCode = regionCode;
    }
}
