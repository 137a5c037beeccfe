/*
 * Mutable version record with Lombok accessors, builder and both constructors; equality and hash
 * code ignore description and profile, and toDto converts it to the API form.
 */
package pl.dormezo.mpp.mp.manager.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Data
@Builder
public class VersionData {

    private int id;
    private int regionId;
    private String regionCode;
    private String number;
    private boolean active;
    @EqualsAndHashCode.Exclude
    private String description;
    @EqualsAndHashCode.Exclude
    private String profile;

    /**
     * Parameter order differs from the generated all-args constructor; active is true only when
     * the Integer equals 1, and a null value throws on unboxing.
     */
    public VersionData(int id, int regionId, String regionCode, String profile, String number, Integer active, String description) {
        this.id = id;
        this.regionId = regionId;
        this.regionCode = regionCode;
        this.number = number;
        this.active = active == 1;
        this.description = description;
        this.profile = profile;
    }

    /**
     * profile is not copied into the DTO.
     */
    public RegionVersionDto toDto() {
        RegionVersionDto dto = new RegionVersionDto();
        dto.setId(id);
        dto.setRegionId(regionId);
        dto.setRegionCode(regionCode);
        dto.setNumber(number);
        dto.setActive(active);
        dto.setDescription(description);
        return dto;
    }
}
