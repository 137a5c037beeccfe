/*
 * Lombok @Data gives getters, setters, equals, hashCode and toString over all seven fields.
 * regionVersionId links the entry to its region version.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RegionVersionScheduleDto implements Serializable {

    private Integer id;
    private Integer regionVersionId;
    private String number;
    private String description;
    private Date validFrom;
    private Date validTo;
    private Date editableTo;
}
