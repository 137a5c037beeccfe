/*
 * Immutable value for one domain collection: name, multiplicity, visibility, order and type code.
 * Lombok @Value adds getters, equals and hashCode.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.Value;

@Value
public class DomainCollectionModel {


    String name;
    boolean multiple;
    boolean visible;
    int order;
    String collectionTypeCode;

    public DomainCollectionModel(String name, boolean multiple, boolean visible, int order, String collectionTypeCode) {
        this.name = name;
        this.multiple = multiple;
        this.visible = visible;
        this.order = order;
        this.collectionTypeCode = collectionTypeCode;
    }
}
