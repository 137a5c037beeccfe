/*
 * Carries one attribute of a domain element, adding a value holder, group placement, description,
 * default value and ordering to TypeChildDto. The reference type and name sit in a
 * DomainTypeValueDto, and getValue, setValue, getRefName and getRefType delegate to it, so callers
 * see plain strings and enum values. The constructors build an empty placeholder, an attribute
 * with a default (optionally with a current value too), or a bare value, while the copy
 * constructor and copy() pull fields from another instance.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;

@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainElementAttributeDto extends TypeChildDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";

    /**
     * Initialized inline so the no-argument and default-only constructors still leave a holder for
     * the delegating accessors; since getValue() is declared below, Lombok generates no getter of
     * its own for this field.
     */
    private DomainTypeValueDto value = new DomainTypeValueDto();
    @Setter
    private String groupName;
    private String description;
    private DomainTypeValueDto defaultValue;
    private Integer attrOrder;

    @Setter
    private int groupOrder;

    /**
     * Placeholder with an empty code and id -1, to be filled in later.
     */
    public DomainElementAttributeDto() {
        super("");
        this.id = -1;
    }

    public DomainElementAttributeDto(int id, String groupName, String code, String name, String description, DomainObjectTypeAttributeValueType defaultRefType, String defaultRefName, Integer attrOrder, DomainObjectTypeAttributeValueType refType, String refName) {
        this(id, groupName, code, name, description, defaultRefType, defaultRefName, attrOrder);
        this.value = new DomainTypeValueDto(refType, refName);
    }

    public DomainElementAttributeDto(int id, String groupName, String code, String name, String description, DomainObjectTypeAttributeValueType defaultRefType, String defaultRefName, Integer attrOrder) {
        super(code);
        this.id = id;
        this.groupName = groupName;
        this.name = name;
        this.description = description;
        // A missing default type means no default at all, so defaultRefName is ignored when
        // defaultRefType is null.
        this.defaultValue = defaultRefType == null ? null
                : new DomainTypeValueDto(defaultRefType, defaultRefName);
        this.attrOrder = attrOrder;
    }

    /**
     * Group name, description, default and attrOrder stay null, and groupOrder stays 0.
     */
    public DomainElementAttributeDto(int id, String code, String name, DomainObjectTypeAttributeValueType refType, String refName) {
        super(code);
        this.id = id;
        this.name = name;
        this.value = new DomainTypeValueDto(refType, refName);
    }

    public DomainElementAttributeDto(DomainElementAttributeDto source) {
        super(source);
        // The value and default holders are shared with the source rather than duplicated, so
        // setValue on either instance changes both.
        this.value = source.value;
        this.groupName = source.groupName;
        this.description = source.description;
        this.defaultValue = source.defaultValue;
        this.attrOrder = source.attrOrder;
        this.groupOrder = source.groupOrder;
    }

    public String getValue() {
        return value.getValue();
    }

    public void setValue(String value) {
        this.value.setBasedOnValue(value);
    }

    public String getRefName() {
        return value.getRefName();
    }

    /**
     * Cuts the trailing parameter part according to the ref type: FUNCTION cuts at the first '('
     * or, if there is none, at the first '[', so "sum(a, b) " gives "sum" and "list[0]" gives
     * "list"; PARAMETER cuts only at '['; LITERAL is just trimmed; any other type returns null.
     */
    public String getRefNameWithoutParams() {
        switch (value.getRefType()) {
            case LITERAL:
                return getRefName().trim();
            case FUNCTION:
                if (getRefName().contains("(")) {
                    return getRefName().substring(0, getRefName().indexOf('(')).trim();
                } else if (getRefName().contains("[")) {
                    return getRefName().substring(0, getRefName().indexOf('[')).trim();
                }
                return getRefName().trim();
            case PARAMETER:
                if (getRefName().contains("[")) {
                    return getRefName().substring(0, getRefName().indexOf('[')).trim();
                }
                return getRefName().trim();
            default:
                return null;
        }
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return value.getRefType();
    }

    /**
     * Runs the superclass copy, then takes value, group name and default from the previous
     * attribute; description, attrOrder and groupOrder keep this instance's values.
     */
    public void copy(DomainElementAttributeDto previousAttribute) {
        super.copy(previousAttribute);
        this.value = previousAttribute.value;
        this.groupName = previousAttribute.groupName;
        this.defaultValue = previousAttribute.defaultValue;
    }

}
