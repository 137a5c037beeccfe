/*
 * Immutable pair of a level description and its string value, built by Jackson through the
 * annotated constructor from the levelInfo and value properties; equality and hashing compare both
 * fields.
 */
package pl.dormezo.hyperon.parameter.filter.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Filter value for one level of a parameter.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class LevelValue {

    private final LevelInfo levelInfo;
    private final String value;

    @JsonCreator
    public LevelValue(@JsonProperty("levelInfo") LevelInfo levelInfo, @JsonProperty("value") String value) {
        this.levelInfo = levelInfo;
        this.value = value;
    }
}
