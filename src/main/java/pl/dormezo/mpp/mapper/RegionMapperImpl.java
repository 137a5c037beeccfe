/*
 * Converts regions between entity and dto in both directions. The profile is the only nested part.
 * Toward the dto it is flattened to its code, and back toward the entity a new DomainProfile is
 * built that holds just that code. A null region gives null either way.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

public class RegionMapperImpl implements RegionMapper {

    @Override
    public RegionDto entityToDto(Region region) {
        if (region == null) {
            return null;
        }

        RegionDto regionDto = new RegionDto();

        // A region without a profile gets a null profileCode through the null check in
        // regionProfileCode.
        regionDto.setProfileCode(regionProfileCode(region));
        regionDto.setId(region.getId());
        regionDto.setCode(region.getCode());
        regionDto.setDescription(region.getDescription());
        regionDto.setCreatedDate(region.getCreatedDate());
        regionDto.setCreatedBy(region.getCreatedBy());

        return regionDto;
    }

    @Override
    public Region dtoToEntity(RegionDto region) {
        if (region == null) {
            return null;
        }

        Region region1 = new Region();

        // The entity always receives a profile object, even when the dto has no profile code. In
        // that case the profile's code keeps whatever DomainProfile's constructor gives it.
        region1.setProfile(regionDtoToDomainProfile(region));
        region1.setId(region.getId());
        region1.setCode(region.getCode());
        region1.setDescription(region.getDescription());
        region1.setCreatedDate(region.getCreatedDate());
        region1.setCreatedBy(region.getCreatedBy());

        return region1;
    }

    private String regionProfileCode(Region region) {
        DomainProfile profile = region.getProfile();
        return profile == null ? null : profile.getCode();
    }

    protected DomainProfile regionDtoToDomainProfile(RegionDto regionDto) {
        DomainProfile domainProfile = new DomainProfile();

        // The check keeps a null code from overwriting the profile's default.
        if (regionDto.getProfileCode() != null) {
            domainProfile.setCode(regionDto.getProfileCode());
        }

        return domainProfile;
    }
}
