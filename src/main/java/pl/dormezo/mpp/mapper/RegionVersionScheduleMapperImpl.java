/*
 * Converts region-version schedules between the entity and its flat DTO, in both directions.
 * Toward the DTO, the nested RegionVersion's number, description and id are pulled out by three
 * null-safe private helpers into top-level DTO fields. Toward the entity, a new RegionVersion is
 * built from those same three DTO fields and attached to a new schedule. In both directions the
 * schedule's own id, validFrom and editableTo are copied unchanged, and null input gives null
 * output.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionVersionScheduleMapperImpl implements RegionVersionScheduleMapper {

    @Override
    public RegionVersionScheduleDto entityToDto(RegionVersionSchedule entity) {
        if ( entity == null ) {
            return null;
        }

        RegionVersionScheduleDto regionVersionScheduleDto = new RegionVersionScheduleDto();

        // Each helper returns null when the schedule has no region version, so such an entity
        // gives a DTO with null number, description and region-version id instead of throwing.
        regionVersionScheduleDto.setNumber( entityRegionVersionNumber( entity ) );
        regionVersionScheduleDto.setDescription( entityRegionVersionDescription( entity ) );
        regionVersionScheduleDto.setRegionVersionId( entityRegionVersionId( entity ) );
        regionVersionScheduleDto.setId( entity.getId() );
        regionVersionScheduleDto.setValidFrom( entity.getValidFrom() );
        regionVersionScheduleDto.setEditableTo( entity.getEditableTo() );

        return regionVersionScheduleDto;
    }

    @Override
    public RegionVersionSchedule dtoToEntity(RegionVersionScheduleDto dto) {
        if ( dto == null ) {
            return null;
        }

        RegionVersionSchedule regionVersionSchedule = new RegionVersionSchedule();

        // The helper cannot return null here because dto was already checked. The entity therefore
        // always gets a RegionVersion object, even when the DTO's number, description and
        // region-version id are all null.
        regionVersionSchedule.setRegionVersion( regionVersionScheduleDtoToRegionVersion( dto ) );
        regionVersionSchedule.setId( dto.getId() );
        regionVersionSchedule.setValidFrom( dto.getValidFrom() );
        regionVersionSchedule.setEditableTo( dto.getEditableTo() );

        return regionVersionSchedule;
    }

    /**
     * Walks schedule, then regionVersion, then number, and stops at the first null. The last null
     * check returns the same value whichever way it goes.
     */
    private String entityRegionVersionNumber(RegionVersionSchedule regionVersionSchedule) {
        if ( regionVersionSchedule == null ) {
            return null;
        }
        RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        String number = regionVersion.getNumber();
        if ( number == null ) {
            return null;
        }
        return number;
    }

    private String entityRegionVersionDescription(RegionVersionSchedule regionVersionSchedule) {
        if ( regionVersionSchedule == null ) {
            return null;
        }
        RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        String description = regionVersion.getDescription();
        if ( description == null ) {
            return null;
        }
        return description;
    }

    private Integer entityRegionVersionId(RegionVersionSchedule regionVersionSchedule) {
        if ( regionVersionSchedule == null ) {
            return null;
        }
        RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        Integer id = regionVersion.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    /**
     * Only number, description and id are set on the new RegionVersion. For example, a DTO with
     * regionVersionId 7, number "A1" and description null gives a new RegionVersion with id 7,
     * number "A1" and description null.
     */
    protected RegionVersion regionVersionScheduleDtoToRegionVersion(RegionVersionScheduleDto regionVersionScheduleDto) {
        if ( regionVersionScheduleDto == null ) {
            return null;
        }

        RegionVersion regionVersion = new RegionVersion();

        regionVersion.setNumber( regionVersionScheduleDto.getNumber() );
        regionVersion.setDescription( regionVersionScheduleDto.getDescription() );
        regionVersion.setId( regionVersionScheduleDto.getRegionVersionId() );

        return regionVersion;
    }
}
