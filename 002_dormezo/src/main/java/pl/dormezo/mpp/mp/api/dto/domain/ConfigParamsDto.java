package pl.dormezo.mpp.mp.api.dto.domain;

import java.io.Serializable;

import lombok.Data;

@Data
public class ConfigParamsDto implements Serializable {

    private Integer id;
    private String area;
    private String paramCode;
    private String paramValue;
}
