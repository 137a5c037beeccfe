/*
 * Extends the basic element DTO with display, type, session and copy-source data plus the
 * element's attributes, extra attributes and references. Lombok generates the remaining accessors
 * and an equals/hashCode that also calls the superclass; the hand-written list accessors take the
 * place of generated ones. Setting attributes or extra attributes raises a modified flag, while
 * the getters lazily create an empty list without raising it.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.objects.TypeNature;

/**
 * Klasa reprezentująca element domeny.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class DomainElementDto extends DomainElementBasicDto {

    private boolean editionDisable;
    private String regionVersionInfo;
    private String regionNumber;
    private String iconName;
    private TypeNature typeNature;
    private String collectionTypeCode;
    /**
     * Lombok names the accessors for this boolean isMultiCollection and setMultiCollection.
     */
    private boolean isMultiCollection;
    private Integer sessionId;
    private Integer copyFromId;
    private String profileCode;
    private boolean attributesModified = false;
    private boolean extraAttrModified = false;

    protected List<DomainElementAttributeDto> attributes;
    protected List<DomainElementExtraAttrDto> extraAttributes;
    private List<DomainReferenceDto> references;

    public DomainElementDto() {
    }

    public DomainElementDto(String code) {
        super(code);
    }

    /**
     * A null id throws NullPointerException when unboxed into the int parameter of the superclass
     * constructor; versionId becomes regionVersionId.
     */
    public DomainElementDto(Integer id, String code, String name, String description, boolean head, Integer versionId, String regionCode) {
        super(id, code, name, description, head, versionId, regionCode);
    }

    public boolean isProduct() {
        return typeNature == TypeNature.PRODUCT;
    }

    public void setAttributes(List<DomainElementAttributeDto> attributes) {
        this.attributesModified = true;
        this.attributes = attributes;
    }

    public List<DomainElementAttributeDto> getAttributes() {
        if (attributes == null) {
            this.attributes = new ArrayList<>();
        }
        return attributes;
    }

    public void setExtraAttributes(List<DomainElementExtraAttrDto> extraAttributes) {
        this.extraAttributes = extraAttributes;
        this.extraAttrModified = true;
    }

    public List<DomainElementExtraAttrDto> getExtraAttributes() {
        if (extraAttributes == null) {
            this.extraAttributes = new ArrayList<>();
        }
        return extraAttributes;
    }

    /**
     * The lazily created list is immutable, so adding to it throws UnsupportedOperationException.
     */
    public List<DomainReferenceDto> getReferences() {
        if (references == null) {
            references = Collections.emptyList();
        }
        return references;
    }

    /**
     * Depends only on regionNumber, not on regionCode or regionVersionId.
     */
    public boolean isGlobal() {
        return Objects.isNull(regionNumber);
    }
}
