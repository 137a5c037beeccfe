/*
 * Carries one collection entry of a domain type, with its flags and display order, on top of the
 * type and audit fields inherited from TypeChildDto. The related collection type is exposed as a
 * nested TypeChildDto through getCollectionType and setCollectionType. These map it onto
 * collectionTypeId plus the inherited typeCode, typeName and typeNature, so those three fields
 * describe the collection type. Both the copy constructor and copy() run the parent copy first and
 * then the four fields declared here.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.objects.TypeNature;

@Getter
@Setter
@ToString(callSuper = true)
public class DomainTypeCollectionDto extends TypeChildDto {

    /**
     * String names of the bean properties; PROPERTY_COLLECTION_TYPE_ID_CODE names the
     * collectionType property served by getCollectionType, not the collectionTypeId field.
     */
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_MULTIPLE = "multiple";
    public static final String PROPERTY_VISIBLE = "visible";
    public static final String PROPERTY_COLLECTION_TYPE_ID_CODE = "collectionType";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    /**
     * Boxed so that null can mean no collection type, in which case getCollectionType returns
     * null.
     */
    private Integer collectionTypeId;
    private boolean multiple;
    private boolean visible;
    private int collOrder;

    public DomainTypeCollectionDto() {
        this("");
    }

    public DomainTypeCollectionDto(String code) {
        super(code);
        // A fresh entry starts with id -1 instead of the int default 0.
        id = -1;
    }

    /**
     * typeId and collectionTypeId are stored separately here; only collectionTypeId feeds
     * getCollectionType.
     */
    public DomainTypeCollectionDto(int id, String code, String name, boolean multiple, boolean visible, int collOrder,
                                   Date createdDate, String createdBy, Date modifiedDate, String modifiedBy,
                                   String typeCode, String typeName, TypeNature typeNature, int typeId, int collectionTypeId) {
        super(code);
        this.id = id;
        this.name = name;
        this.multiple = multiple;
        this.visible = visible;
        this.collOrder = collOrder;
        this.modifiedBy = modifiedBy;
        this.modifiedDate = modifiedDate;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.typeId = typeId;
        this.collectionTypeId = collectionTypeId;
        this.typeNature = typeNature;
    }

    public DomainTypeCollectionDto(DomainTypeCollectionDto source) {
        super(source);
        this.collectionTypeId = source.collectionTypeId;
        this.multiple = source.multiple;
        this.collOrder = source.collOrder;
        this.visible = source.visible;
    }

    public TypeChildDto getCollectionType() {
        if (this.collectionTypeId == null) {
            return null;
        } else {
            // The code given here is replaced by typeCode three lines below: collectionTypeId 7
            // with typeCode "X" yields a child with id 7 and code "X".
            TypeChildDto typeChild = new TypeChildDto(this.code);
            typeChild.setId(this.collectionTypeId);
            typeChild.setName(this.typeName);
            typeChild.setCode(this.typeCode);
            typeChild.setTypeNature(this.typeNature);
            return typeChild;
        }
    }

    public void setCollectionType(TypeChildDto dto) {
        // Null clears all four fields together, so getCollectionType then returns null; typeId is
        // left untouched in both branches.
        if (dto == null) {
            this.collectionTypeId = null;
            this.typeCode = null;
            this.typeName = null;
            this.typeNature = null;
        } else {
            this.collectionTypeId = dto.getId();
            this.typeCode = dto.getCode();
            this.typeName = dto.getName();
            this.typeNature = dto.getTypeNature();
        }
    }

    public void copy(DomainTypeCollectionDto previousDto) {
        // previousDto must be non-null, since its fields are read directly after the parent copy.
        super.copy(previousDto);
        this.collectionTypeId = previousDto.collectionTypeId;
        this.multiple = previousDto.multiple;
        this.collOrder = previousDto.collOrder;
        this.visible = previousDto.visible;
    }
}
