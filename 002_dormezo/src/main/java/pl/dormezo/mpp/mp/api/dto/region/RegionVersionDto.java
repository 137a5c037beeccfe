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
@EqualsAndHashCode(of = {"id", "regionCode", "number"})
public class RegionVersionDto implements Serializable {

    private Integer id;
    private Integer regionId;
    private String regionCode;
    private String number;
    private String description;
    private Date createdDate;
    private String createdBy;
    private boolean active;
    private boolean editionDisable;
}
