/*
 * Immutable description of a level, built by Jackson from the JSON properties code, unique and
 * inputLevel; Lombok derives equals and hashCode from all three fields.
 */
package pl.dormezo.hyperon.parameter.filter.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class LevelInfo {

    private final String code;
    private final boolean unique;
    private final boolean inputLevel;

    @JsonCreator
    public LevelInfo(@JsonProperty("code") String code, @JsonProperty("unique") boolean unique, @JsonProperty("inputLevel") boolean inputLevel) {
        this.code = code;
        this.unique = unique;
        this.inputLevel = inputLevel;
    }

    /**
     * Shortcut for a level that is unique but is not an input level.
     */
    public static LevelInfo createUniqueLevelInfo(String code) {
        return new LevelInfo(code, true, false);
    }

    public boolean isUnique() {
        return unique;
    }

    public String getCode() {
        return code;
    }

    public boolean isInputLevel() {
        return inputLevel;
    }
}
