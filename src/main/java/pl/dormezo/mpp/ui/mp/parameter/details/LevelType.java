package pl.dormezo.mpp.ui.mp.parameter.details;

/**
 * Whether a level is an input (condition) or an output (value) level.
 */
public enum LevelType {
    IN,
    OUT
}
