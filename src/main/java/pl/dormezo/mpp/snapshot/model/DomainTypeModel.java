package pl.dormezo.mpp.snapshot.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A domain type as written to a snapshot: its name, whether it is the root type, and its
 * collections and attributes by code.
 */
@Getter
@EqualsAndHashCode
public class DomainTypeModel {
    private final String name;
    private final boolean rootType;
    private final Map<String, DomainCollectionModel> collection = new LinkedHashMap<>();
    private final Map<String, DomainAttributeTypeModel> attribute = new LinkedHashMap<>();

    public DomainTypeModel(String name, boolean rootType) {
        this.name = name;
        this.rootType = rootType;
    }

    DomainTypeModel addCollection(String code, DomainCollectionModel collectionModel) {
        collection.put(code, collectionModel);
        return this;
    }

    DomainTypeModel addAttribute(String code, DomainAttributeTypeModel attributeModel) {
        attribute.put(code, attributeModel);
        return this;
    }
}
