package pl.dormezo.mpp.ui.authorization.configparams;

import java.util.Date;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of the configuration parameters grid. Rows are told apart by identity, since their values
 * change while they are edited.
 */
@Getter
@Setter
@ToString
public class ConfigParamsGridDto {

    private Integer id;
    @NotBlank
    private String area;
    @NotBlank
    private String paramCode;
    private String paramValue;
    private Date createdDate;
    private String modifiedBy;
    private Date modifiedDate;

    /**
     * Short description of the row for messages, e.g. "mail.host".
     */
    public String getInfo() {
        return area + "." + paramCode;
    }
}
