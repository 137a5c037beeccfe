/*
 * Holds one extra attribute of a domain element: a description and a type string, plus a value
 * kept as a reference type and a reference name inside a DomainTypeValueDto. The value holder has
 * no Lombok accessors, so every value-related getter and setter here delegates to it, and several
 * of them are aliases of one another. The setCascadeTo helpers and setLiteral each set the
 * reference type first and then the name in a single call.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;

/**
 * An extra (element-defined) attribute of a domain element; its value is a reference type and name.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DomainElementExtraAttrDto extends AbstractCommonDto {

    private String description;
    private String type;
    /**
     * Only the constructors ever assign this field, so callers reach the reference type and name
     * only through the delegating methods below.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private DomainTypeValueDto value = new DomainTypeValueDto();

    public DomainElementExtraAttrDto() {
        // The this(...) call must come first, so the -1 id can only be set after it, on top of the
        // empty code.
        this("");
        this.id = -1;
    }

    public DomainElementExtraAttrDto(String code) {
        super(code);
    }

    public DomainElementExtraAttrDto(int id, String code, String name, String description, String type,
                                     DomainObjectTypeAttributeValueType refType, String refName) {
        super(code);
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.value = new DomainTypeValueDto(refType, refName);
    }

    public DomainElementExtraAttrDto(DomainElementExtraAttrDto source) {
        super(source);
        this.description = source.description;
        this.type = source.type;
        // A fresh holder is built from the source's reference type and name, so the copy and the
        // source never share one value object.
        this.value = new DomainTypeValueDto(source.getRefType(), source.getRefName());
    }

    public String getValue() {
        return value.getValue();
    }

    public void setValue(String text) {
        value.setBasedOnValue(text);
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return value.getRefType();
    }

    public String getRefName() {
        return value.getRefName();
    }

    public void setRefType(DomainObjectTypeAttributeValueType refType) {
        value.setRefType(refType);
    }

    public void setRefName(String refName) {
        value.setRefName(refName);
    }

    /**
     * Alias of getRefType. getValueWithoutTypePrefix and getValueWithOutPrefix likewise both end
     * up returning the reference name.
     */
    public DomainObjectTypeAttributeValueType getValueType() {
        return value.getRefType();
    }

    public String getValueWithoutTypePrefix() {
        return value.getRefName();
    }

    public String getValueWithOutPrefix() {
        return getValueWithoutTypePrefix();
    }

    public void setCascadeToParameter(String refName) {
        // For example, setCascadeToParameter("x") leaves getRefType as PARAMETER and getRefName as
        // "x".
        setRefType(DomainObjectTypeAttributeValueType.PARAMETER);
        setRefName(refName);
    }

    public void setCascadeToFunction(String refName) {
        setRefType(DomainObjectTypeAttributeValueType.FUNCTION);
        setRefName(refName);
    }

    public void setCascadeToUtilFunction(String refName) {
        setRefType(DomainObjectTypeAttributeValueType.UTIL_FUNCTION);
        setRefName(refName);
    }

    public void setLiteral(String literal) {
        setRefType(DomainObjectTypeAttributeValueType.LITERAL);
        setRefName(literal);
    }
}
