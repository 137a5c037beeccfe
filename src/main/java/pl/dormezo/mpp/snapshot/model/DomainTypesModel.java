/*
 * Holds the type models of one profile, keyed by type code in insertion order, and remembers the
 * code of the root type. equals and hashCode ignore rootTypeCode.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode(exclude = "rootTypeCode")
public class DomainTypesModel {
    private final String profileCode;
    private final Map<String, DomainTypeModel> type = new LinkedHashMap<>();
    @Setter
    private String rootTypeCode;

    public DomainTypesModel(String profileCode) {
        this.profileCode = profileCode;
    }

    /**
     * Reusing a code replaces its model. The root code is set only when the added model is a root,
     * so a later non-root never clears it, and if several roots are added the last one wins.
     */
    public DomainTypesModel addType(String typeCode, DomainTypeModel domainTypeModel) {
        type.put(typeCode, domainTypeModel);
        if (domainTypeModel.isRootType()) setRootTypeCode(typeCode);
        return this;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }
}
