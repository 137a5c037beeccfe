/*
 * Adds the id, code, name and nature of a related type to the time-marker base. Subclasses can
 * copy these either at construction or into an existing instance, and both paths copy the parent
 * fields before these four.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.objects.TypeNature;

@Getter
@Setter
@ToString(callSuper = true, of = "typeId")
public class TypeChildDto extends AbstractTimeMarkerDto {

    protected int typeId;
    protected String typeCode;
    protected String typeName;
    protected TypeNature typeNature;

    public TypeChildDto(String code) {
        super(code);
    }

    public TypeChildDto(TypeChildDto source) {
        super(source);
        this.typeId = source.typeId;
        this.typeCode = source.typeCode;
        this.typeName = source.typeName;
        this.typeNature = source.typeNature;
    }

    public void copy(TypeChildDto previousDto) {
        super.copy(previousDto);
        this.typeId = previousDto.typeId;
        this.typeCode = previousDto.typeCode;
        this.typeName = previousDto.typeName;
        this.typeNature = previousDto.typeNature;
    }

}
