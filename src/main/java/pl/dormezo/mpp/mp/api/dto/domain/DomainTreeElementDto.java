/*
 * Holds one node of a domain tree: the inherited code, id and name plus visibility, multiplicity,
 * collection codes and collection and children flags. All of these are fixed at construction
 * except order, which withOrder sets on the same instance and returns for chaining.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainTreeElementDto extends AbstractCommonDto {

    private final boolean visible;
    private final boolean multiple;
    private final String collectionCode;
    private final String collectionParentTypeCode;
    private final boolean collection;
    private final boolean hasChildren;
    /**
     * order takes part in the Lombok equals and hashCode, so set it before using the element as a
     * hash key.
     */
    protected int order;

    public DomainTreeElementDto(int id, String code, String name, boolean visible, boolean multiple, String collectionCode, String collectionParentTypeCode, boolean isCollection, boolean withChildren) {
        super(code);
        this.id = id;
        this.name = name;
        this.visible = visible;
        this.multiple = multiple;
        this.collectionCode = collectionCode;
        this.collectionParentTypeCode = collectionParentTypeCode;
        collection = isCollection;
        hasChildren = withChildren;
    }

    /**
     * Treats the node as a collection that has children.
     */
    public DomainTreeElementDto(int id, String code, String name, boolean visible, boolean multiple, String collectionCode, String collectionParentTypeCode) {
        this(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, true, true);
    }

    public DomainTreeElementDto withOrder(int order) {
        this.order = order;
        return this;
    }
}
