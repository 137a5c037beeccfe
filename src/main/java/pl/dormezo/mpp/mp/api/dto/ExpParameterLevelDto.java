package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/** Level of a parameter as exported (JSON): the fields common to input and output levels. */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ExpParameterLevelDto {

    private String code;
    private String label;
    private String type;
    private String foreignKey;
}
