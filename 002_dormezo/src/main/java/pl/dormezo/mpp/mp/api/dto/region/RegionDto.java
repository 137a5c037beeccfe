package pl.dormezo.mpp.mp.api.dto.region;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "code", "profileCode"})
public class RegionDto implements Serializable {

    private Integer id;
    private String code;
    private String description;
    private Date createdDate;
    private String createdBy;
    private String profileCode;
    /** Number of the first version, created together with a new region. */
    private String initialVersion;
}
