/*
 * Immutable reference to a domain element, found by collection code, collection type code, element
 * code and path, plus tag names. Lombok @Data supplies getters and equality.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.List;

import lombok.Data;

@Data
public final class DomainElementRefModel {
    private final String collectionCode;
    private final String collectionTypeCode;
    private final String elementCode;
    private final String path;
    /**
     * The list is stored as passed, so later changes by the caller show through the getter.
     */
    private final List<String> tagsName;

    public DomainElementRefModel(String collectionCode, String collectionTypeCode, String elementCode, String path, List<String> tagsName) {
        this.collectionCode = collectionCode;
        this.collectionTypeCode = collectionTypeCode;
        this.elementCode = elementCode;
        this.path = path;
        this.tagsName = tagsName;
    }
}
