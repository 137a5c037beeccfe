package pl.dormezo.mpp.dictionary;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** A dictionary parameter: its code and the allowed values (its first-level entries). */
@Getter
@ToString
@EqualsAndHashCode(of = "code")
public class Dictionary {

    private final String code;
    private final Set<String> values;

    public Dictionary(String code, Set<String> values) {
        this.code = code;
        this.values = values;
    }
}
