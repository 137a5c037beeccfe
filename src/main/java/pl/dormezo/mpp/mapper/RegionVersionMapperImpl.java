/*
 * Maps region versions between entity and DTO in both directions. Entity to DTO reduces the linked
 * region to regionId and regionCode through helpers that check for null, and the list method
 * applies that to each element. DTO to entity builds a new Region from those two fields. Every
 * public method returns null for null input.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

//GENERATED CODE
public class RegionVersionMapperImpl implements RegionVersionMapper {

    @Override
    public List<RegionVersionDto> entitiesToDtos(List<RegionVersion> entity) {
        if ( entity == null ) {
            return null;
        }

        // The list is sized to the input. Null elements become null entries, which keeps size and
        // order.
        List<RegionVersionDto> list = new ArrayList<RegionVersionDto>( entity.size() );
        for ( RegionVersion regionVersion : entity ) {
            list.add( entityToDto( regionVersion ) );
        }

        return list;
    }

    @Override
    public RegionVersionDto entityToDto(RegionVersion entity) {
        if ( entity == null ) {
            return null;
        }

        RegionVersionDto regionVersionDto = new RegionVersionDto();

        // A version without a region gets null for both regionId and regionCode.
        regionVersionDto.setRegionId( entityRegionId( entity ) );
        regionVersionDto.setRegionCode( entityRegionCode( entity ) );
        regionVersionDto.setId( entity.getId() );
        regionVersionDto.setNumber( entity.getNumber() );
        regionVersionDto.setDescription( entity.getDescription() );
        regionVersionDto.setCreatedDate( entity.getCreatedDate() );
        regionVersionDto.setCreatedBy( entity.getCreatedBy() );
        regionVersionDto.setActive( entity.isActive() );
        regionVersionDto.setEditionDisable( entity.isEditionDisable() );

        return regionVersionDto;
    }

    @Override
    public RegionVersion dtoToEntity(RegionVersionDto dto) {
        if ( dto == null ) {
            return null;
        }

        RegionVersion regionVersion = new RegionVersion();

        // The helper returns null only for a null DTO, which was already ruled out, so a Region is
        // built every time. This holds even when regionId and regionCode are both null, so this
        // method never leaves the version without a region.
        regionVersion.setRegion( regionVersionDtoToRegion( dto ) );
        regionVersion.setId( dto.getId() );
        regionVersion.setNumber( dto.getNumber() );
        regionVersion.setDescription( dto.getDescription() );
        regionVersion.setCreatedDate( dto.getCreatedDate() );
        regionVersion.setCreatedBy( dto.getCreatedBy() );
        regionVersion.setActive( dto.isActive() );
        regionVersion.setEditionDisable( dto.isEditionDisable() );

        return regionVersion;
    }

    private Integer entityRegionId(RegionVersion regionVersion) {
        if ( regionVersion == null ) {
            return null;
        }
        Region region = regionVersion.getRegion();
        if ( region == null ) {
            return null;
        }
        // The region id is an Integer, so a region with a null id passes null through instead of
        // failing on unboxing.
        Integer id = region.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    private String entityRegionCode(RegionVersion regionVersion) {
        if ( regionVersion == null ) {
            return null;
        }
        Region region = regionVersion.getRegion();
        if ( region == null ) {
            return null;
        }
        String code = region.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    /**
     * A fresh Region with only id and code set. Any other Region state keeps its constructor
     * defaults rather than coming from stored data.
     */
    protected Region regionVersionDtoToRegion(RegionVersionDto regionVersionDto) {
        if ( regionVersionDto == null ) {
            return null;
        }

        Region region = new Region();

        region.setId( regionVersionDto.getRegionId() );
        region.setCode( regionVersionDto.getRegionCode() );

        return region;
    }
}
