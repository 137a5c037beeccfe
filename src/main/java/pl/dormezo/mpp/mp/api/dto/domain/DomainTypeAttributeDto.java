/*
 * Describes one attribute of a domain type: its nature, position, group and description, plus a
 * default value held in a separate DomainTypeValueDto, on top of inherited code, id, name, owning
 * type and audit fields. The value, refName and refType accessors delegate to that default value.
 * The copy constructor gives the new dto its own value object, while copy() makes both dtos share
 * one.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DtaType;

@ToString(doNotUseGetters = true, callSuper = true)
public class DomainTypeAttributeDto extends TypeChildDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_GROUP_NAME = "groupName";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_DESCRIPTION = "description";
    /**
     * The property name is "value", not "defaultValue", matching the getValue and setValue pair
     * below rather than the field.
     */
    public static final String PROPERTY_DEFAULT_VALUE = "value";
    public static final String PROPERTY_SYS_PROD_TYPE = "typeSysProd";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    @Getter
    @Setter
    private DtaType attributeNature;

    @Getter
    @Setter
    private int attrOrder;

    /**
     * Starts as an empty value object so the delegating accessors work on a freshly built dto;
     * they all dereference it, so it must stay non-null while they are used.
     */
    @Getter
    @Setter
    private DomainTypeValueDto defaultValue = new DomainTypeValueDto();

    @Getter
    @Setter
    private String groupName;

    @Getter
    @Setter
    private int groupOrder;

    @Getter
    @Setter
    private String description;

    public DomainTypeAttributeDto() {
        this("");
    }

    /**
     * New attributes default to the business nature and id -1; the no-arg constructor reaches here
     * with an empty code.
     */
    public DomainTypeAttributeDto(String code) {
        super(code);
        this.attributeNature = DtaType.business;
        this.id = -1;
    }

    public DomainTypeAttributeDto(DomainTypeAttributeDto source) {
        super(source);
        this.attributeNature = source.attributeNature;
        this.attrOrder = source.attrOrder;
        this.groupName = source.groupName;
        this.groupOrder = source.groupOrder;
        this.description = source.description;
        // Builds a fresh value from only the source's refType and value, so later changes to
        // either dto's default value don't reach the other; when the source holds null, the empty
        // value from the field initializer is kept.
        final DomainTypeValueDto sourceDefaultValue = source.defaultValue;
        if (sourceDefaultValue != null) {
            this.defaultValue = new DomainTypeValueDto(sourceDefaultValue.getRefType(), sourceDefaultValue.getValue());
        }
    }

    /**
     * Unlike the shorter constructors, attributeNature comes straight from the argument with no
     * business default, and the default value is built from defaultType and defaultValue.
     */
    public DomainTypeAttributeDto(int id, String code, String name, DtaType attributeNature, int attrOrder,
                                  DomainObjectTypeAttributeValueType defaultType, String defaultValue, String groupName,
                                  int groupOrder, Date createdDate, String createdBy, Date modifiedDate, String modifiedBy,
                                  String typeCode, String typeName, int typeId, String description) {
        super(code);
        this.id = id;
        this.name = name;
        this.attributeNature = attributeNature;
        this.attrOrder = attrOrder;
        this.defaultValue = new DomainTypeValueDto(defaultType, defaultValue);
        this.groupName = groupName;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.modifiedDate = modifiedDate;
        this.modifiedBy = modifiedBy;
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.typeId = typeId;
        this.groupOrder = groupOrder;
        this.description = description;
    }

    public String getValue() {
        return defaultValue.getValue();
    }

    public void setValue(String value) {
        this.defaultValue.setBasedOnValue(value);
    }

    public String getRefName() {
        return this.defaultValue.getRefName();
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return this.defaultValue.getRefType();
    }

    /**
     * Takes over the base fields, attribute nature, default value (shared, not copied), group name and group order
     * of the given attribute.
     *
     * @param previousAttribute source dto to be copied from
     */
    public void copy(DomainTypeAttributeDto previousAttribute) {
        super.copy(previousAttribute);
        attributeNature = previousAttribute.getAttributeNature();
        defaultValue = previousAttribute.getDefaultValue();
        groupName = previousAttribute.getGroupName();
        groupOrder = previousAttribute.getGroupOrder();
    }

}
