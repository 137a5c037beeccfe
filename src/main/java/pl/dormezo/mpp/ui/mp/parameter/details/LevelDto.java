package pl.dormezo.mpp.ui.mp.parameter.details;

import lombok.Data;

/**
 * Row of the input and output level grids. A level not saved yet has a nonzero tmpId.
 */
@Data
public class LevelDto {

    private int id;
    private int tmpId;
    private String code;
    private String label;
    private String valueType;
    private LevelType levelType;
    private String source;
    private String matcher;
    private boolean reverseMatcher;
    private boolean union;
    private boolean external;
    private boolean array;
}
