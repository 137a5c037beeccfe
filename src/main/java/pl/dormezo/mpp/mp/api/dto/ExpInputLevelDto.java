/*
 * Holds the input-side settings of a parameter level as a mutable bean that Jackson fills through
 * setters and reads through getters, adding a matcher, its reverse flag, a level creator, a
 * property and a union flag to the fields of ExpParameterLevelDto.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON keys that match no property here or in the parent class are skipped instead of failing
 * deserialization.
 */
@SuppressWarnings({"squid:S2160"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpInputLevelDto extends ExpParameterLevelDto {

    // No setter checks its value, so keys absent from the JSON leave the strings null and the
    // booleans false.
    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    private boolean union;

    public void setMatcher(final String matcher) {
        this.matcher = matcher;
    }

    public void setReverseMatcher(final boolean reverseMatcher) {
        this.reverseMatcher = reverseMatcher;
    }

    public void setLevelCreator(final String levelCreator) {
        this.levelCreator = levelCreator;
    }

    public void setProperty(final String property) {
        this.property = property;
    }

    public void setUnion(final boolean union) {
        this.union = union;
    }

    public String getMatcher() {
        return this.matcher;
    }

    public boolean isReverseMatcher() {
        return this.reverseMatcher;
    }

    public String getLevelCreator() {
        return this.levelCreator;
    }

    public String getProperty() {
        return this.property;
    }

    public boolean isUnion() {
        return this.union;
    }
}
