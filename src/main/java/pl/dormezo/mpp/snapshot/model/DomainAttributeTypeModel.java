/*
 * Package-private immutable value for one domain attribute type: its type and name, its order, its
 * group's order and name, and a default reference type and name. Lombok @Data adds getters,
 * equals, hashCode and toString.
 */
package pl.dormezo.mpp.snapshot.model;

import lombok.Data;

@Data
final class DomainAttributeTypeModel {
    private final String attributeType;
    private final String name;
    private final int order;
    private final int groupOrder;
    private final String groupName;
    private final String defaultRefType;
    private final String defaultRefName;

    public DomainAttributeTypeModel(String attributeType, String name, int order, int groupOrder, String groupName, String defaultRefType, String defaultRefName) {
        this.attributeType = attributeType;
        this.name = name;
        this.order = order;
        this.groupOrder = groupOrder;
        this.groupName = groupName;
        this.defaultRefType = defaultRefType;
        this.defaultRefName = defaultRefName;
    }
}
