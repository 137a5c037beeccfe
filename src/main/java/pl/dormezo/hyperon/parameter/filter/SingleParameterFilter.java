/*
 * Holds the name of one parameter and the level values to filter on. The list starts empty and
 * grows through addLevelValue or is replaced through its setter.
 */
package pl.dormezo.hyperon.parameter.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.hyperon.parameter.filter.json.LevelInfo;
import pl.dormezo.hyperon.parameter.filter.json.LevelValue;

/**
 * Class contains information which of level values should be filtered
 */
@Getter
@ToString
@NoArgsConstructor
public class SingleParameterFilter {

    private String parameterName;

    /**
     * Only the list has a setter; parameterName is fixed by the constructor, or null when the
     * no-args constructor is used.
     */
    @Setter
    private List<LevelValue> levelValues = new ArrayList<>();

    public SingleParameterFilter(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Builds a new LevelValue from the parts rather than keeping a caller's object; duplicates are
     * kept, in call order.
     */
    public void addLevelValue(LevelInfo levelInfo, String value) {
        levelValues.add(new LevelValue(levelInfo, value));
    }
}
