package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A tree node that stands for a reference to an element kept elsewhere, reached by its path.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainTreeElementReferenceDto extends DomainTreeElementDto {

    private final String path;

    public DomainTreeElementReferenceDto(int id, String code, String name, String path, boolean visible, boolean multiple,
                                         String collectionCode, String collectionParentTypeCode) {
        super(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, false, true);
        this.path = path;
    }
}
