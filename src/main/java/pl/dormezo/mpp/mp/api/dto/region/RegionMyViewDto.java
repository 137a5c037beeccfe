/*
 * Extends the region DTO with a switched version and a visible version, and reports through
 * isNotSystemVersion whether the two differ.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.util.Date;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class RegionMyViewDto extends RegionDto {
    /**
     * These strings equal the names of the two version fields below.
     */
    public static final String PROPERTY_SWITCH = "switchedVersion";
    public static final String PROPERTY_VISIBLE = "visibleVersion";

    private String switchedVersion;
    private String visibleVersion;

    public RegionMyViewDto() {
        // Delegates with a null code, leaving both versions null.
        this(null);
    }

    public RegionMyViewDto(String code) {
        super(code);
    }

    /**
     * Leaves both versions null, so isNotSystemVersion returns false.
     */
    public RegionMyViewDto(Integer id, String code, String description, Date createdDate, String createdBy) {
        super(id, code, description, createdDate, createdBy);
    }

    public RegionMyViewDto(Integer id, String code, String description, Date createdDate, String createdBy, String userVersion, String visibleVersion) {
        super(id, code, description, createdDate, createdBy);
        // without a user-selected version the visible one is used
        this.switchedVersion = userVersion == null ? visibleVersion : userVersion;
        this.visibleVersion = visibleVersion;
    }

    public boolean isNotSystemVersion() {
        // Objects.equals treats two nulls as equal; switched "2" with visible "1" gives true, both
        // "1" gives false.
        return !Objects.equals(switchedVersion, visibleVersion);
    }
}
