/*
 * Describes a domain type with its nature, root flag and description, on top of the code, id, name
 * and audit fields inherited from AbstractTimeMarkerDto. Class-level Lombok annotations generate
 * the accessors for its own fields. Equality adds typeNature and rootType to the superclass
 * comparison and leaves description out, and hashCode mixes the same parts. copy() and the copy
 * constructor both take over the superclass state plus typeNature and rootType.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.mpp.domain.objects.TypeNature;

@Getter
@Setter
public class DomainTypeDto extends AbstractTimeMarkerDto {

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_TYPE_NATURE = "typeNature";
    public static final String PROPERTY_ROOT_TYPE = "rootType";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_MODIFIED_BY = "modifiedBy";
    public static final String PROPERTY_MODIFIED_DATE = "modifiedDate";

    private TypeNature typeNature;
    private boolean rootType;

    @Getter
    @Setter
    private String description;

    /**
     * Both short constructors set id to -1 instead of the int default 0.
     */
    public DomainTypeDto() {
        super("");
        this.id = -1;
    }

    public DomainTypeDto(String code) {
        super(code);
        this.id = -1;
    }

    public DomainTypeDto(int id,
                         String code,
                         String name,
                         TypeNature typeNature,
                         boolean rootType,
                         String createdBy,
                         Date createdDate,
                         String modifiedBy,
                         Date modifiedDate,
                         String description) {
        super(code);
        this.id = id;
        this.name = name;
        this.typeNature = typeNature;
        this.rootType = rootType;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
        this.modifiedBy = modifiedBy;
        this.modifiedDate = modifiedDate;
        this.description = description;
    }

    public DomainTypeDto(DomainTypeDto source) {
        super(source);
        this.typeNature = source.typeNature;
        this.rootType = source.rootType;
    }

    public void copy(DomainTypeDto previousDto) {
        super.copy(previousDto);
        typeNature = previousDto.typeNature;
        rootType = previousDto.rootType;
    }

    @Override
    public String toString() {
        // Only the superclass text appears, wrapped in a prefix: for a superclass string S the
        // result is DomainTypeDto =[S].
        return "DomainTypeDto =[" + super.toString() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass equality means a subclass instance never equals a DomainTypeDto even with
        // identical fields; a null argument falls through to false.
        if (o != null && getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            }
            DomainTypeDto that = (DomainTypeDto) o;
            return rootType == that.rootType && typeNature == that.typeNature;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with exactly the two fields that equals adds, so equal dtos
        // get equal hashes as long as the superclass keeps the same rule.
        return Objects.hash(super.hashCode(), typeNature, rootType);
    }
}
