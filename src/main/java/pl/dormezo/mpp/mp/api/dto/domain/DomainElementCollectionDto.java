/*
 * Tree node for a sub-collection. The last argument passed to the parent constructor is derived
 * from the count, so a count of 0 gives false and a count of 3 gives true.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A sub-collection of a domain element, with the number of elements it holds.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainElementCollectionDto extends DomainTreeElementDto {

    /**
     * Because equality includes the parent's fields, two nodes that differ only in this count are
     * unequal.
     */
    private final int howManyChildren;

    public DomainElementCollectionDto(int id, String code, String name, boolean visible, boolean multiple, String collectionCode,
                                      String collectionParentTypeCode, boolean isCollection, int howManyChildren) {
        super(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, isCollection, howManyChildren > 0);
        this.howManyChildren = howManyChildren;
    }

    /**
     * Sets order on this same object and returns it, so calls can be chained. The override narrows
     * the return type to this class.
     */
    @Override
    public DomainElementCollectionDto withOrder(int order) {
        this.order = order;
        return this;
    }
}
