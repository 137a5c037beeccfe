/*
 * Spring component that copies a DomainTypeAttributeDto into a new DomainTypeAttribute entity
 * field by field, and returns null for null input.
 */
package pl.dormezo.mpp.mapper;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

//GENERATED CODE
@Component
public class DomainTypeAttributeMapperImpl implements DomainTypeAttributeMapper {

    @Override
    public DomainTypeAttribute toEntity(DomainTypeAttributeDto dto) {
        if ( dto == null ) {
            return null;
        }

        DomainTypeAttribute domainTypeAttribute = new DomainTypeAttribute();

        // Three fields change name here: attributeNature becomes attrtype, refType becomes
        // defaultRefType and refName becomes defaultRefName. The rest are copied under the same
        // name. Entity fields not set in this method keep their constructor defaults.
        domainTypeAttribute.setAttrtype( dto.getAttributeNature() );
        domainTypeAttribute.setDefaultRefType( dto.getRefType() );
        domainTypeAttribute.setDefaultRefName( dto.getRefName() );
        domainTypeAttribute.setCreatedDate( dto.getCreatedDate() );
        domainTypeAttribute.setCreatedBy( dto.getCreatedBy() );
        domainTypeAttribute.setCode( dto.getCode() );
        domainTypeAttribute.setName( dto.getName() );
        domainTypeAttribute.setAttrOrder( dto.getAttrOrder() );
        domainTypeAttribute.setGroupName( dto.getGroupName() );
        domainTypeAttribute.setGroupOrder( dto.getGroupOrder() );
        domainTypeAttribute.setDescription( dto.getDescription() );

        return domainTypeAttribute;
    }
}
