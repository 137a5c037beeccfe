/*
 * Api form of a configuration parameter: an area and a code with its value, plus creation and
 * modification markers.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class ConfigParamsDto implements Serializable {

    private Integer id;
    private String area;
    private String paramCode;
    private String paramValue;
    private Date createdDate;
    private String modifiedBy;
    private Date modifiedDate;
}
