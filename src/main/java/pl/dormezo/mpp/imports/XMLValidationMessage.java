package pl.dormezo.mpp.imports;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A validation message of an imported XML: the level (TYP, ELEMENT, REFERENCE...) and the text.
 */
@Getter
@ToString
@EqualsAndHashCode
public class XMLValidationMessage {
    private final String level;
    private final String message;

    public XMLValidationMessage(String level, String message) {
        this.level = level;
        this.message = message;
    }

    public String fullMessage() {
        return level + " - " + message;
    }
}
