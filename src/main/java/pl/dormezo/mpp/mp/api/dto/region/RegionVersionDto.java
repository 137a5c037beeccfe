/*
 * Carries one version of a region, linked to it by regionId and named by regionCode plus number.
 * REGION_CODE_NUMBER_ORDER compares numbers as text, so version "10" sorts before version "2".
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code use only id, regionCode and number; description, dates and the two
 * boolean flags are ignored.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "regionCode", "number"})
public class RegionVersionDto implements Serializable {

    /** By region code, then version number; null versions and null fields first. */
    public static final Comparator<RegionVersionDto> REGION_CODE_NUMBER_ORDER = Comparator.nullsFirst(
            Comparator.comparing(RegionVersionDto::getRegionCode, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                    .thenComparing(RegionVersionDto::getNumber, Comparator.nullsFirst(Comparator.<String>naturalOrder())));

    private Integer id;
    private Integer regionId;
    private String regionCode;
    private String number;
    private String description;
    private Date createdDate;
    private String createdBy;
    private boolean active;
    private boolean editionDisable;

    /** Region code and version number, as "REGION/1". */
    public String getPresentationString() {
        // Plain string concatenation, so a null code or number shows as "null", as in "null/1".
        return regionCode + "/" + number;
    }

    // Copies every field by hand. createdDate is shared by reference, not cloned.
    public RegionVersionDto copy() {
        RegionVersionDto copy = new RegionVersionDto();
        copy.id = id;
        copy.regionId = regionId;
        copy.regionCode = regionCode;
        copy.number = number;
        copy.description = description;
        copy.createdDate = createdDate;
        copy.createdBy = createdBy;
        copy.active = active;
        copy.editionDisable = editionDisable;
        return copy;
    }
}
