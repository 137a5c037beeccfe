/*
 * Carries a region between layers: its id, code, description, creator data, profile code and the
 * number of its first version. Only code has a bean-validation constraint, so every other field
 * may be null when the object is validated.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code use only id, code and profileCode, so two regions that differ only in
 * description, dates or initialVersion are equal.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "code", "profileCode"})
public class RegionDto implements Serializable {

    private Integer id;
    @NotBlank(message = "{common.notNull}")
    private String code;
    private String description;
    private Date createdDate;
    private String createdBy;
    private String profileCode;
    // No constructor sets initialVersion; setDefaultInitialVersion copies this value into it.
    public static final String DEFAULT_INITIAL_VERSION = "1";
    /** Number of the first version, created together with a new region. */
    private String initialVersion;

    public void setDefaultInitialVersion() {
        this.initialVersion = DEFAULT_INITIAL_VERSION;
    }

    public RegionDto(String code) {
        this.code = code;
    }

    public RegionDto(Integer id, String code) {
        this.id = id;
        this.code = code;
    }

    public RegionDto(Integer id, String code, String description, Date createdDate, String createdBy) {
        this(id, code);
        this.description = description;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
    }

    // The five-argument constructor leaves profileCode and initialVersion unset, so they are
    // copied afterwards. createdDate is passed by reference, so both objects share one Date.
    public RegionDto copy() {
        RegionDto copy = new RegionDto(id, code, description, createdDate, createdBy);
        copy.profileCode = profileCode;
        copy.initialVersion = initialVersion;
        return copy;
    }
}
