package pl.dormezo.mpp.mp.service.function.groovy.validator;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.dormezo.mpp.mp.service.function.ValidationResult;

/** Validation result of a Groovy function; compiler errors carry their line in the text ("@ line N"). */
public class GroovyValidationResult extends ValidationResult {

    private static final Pattern LINE = Pattern.compile("@ line (\\d+)");

    public void addErrors(List<String> errors) {
        for (String error : errors) {
            Matcher m = LINE.matcher(error);
            addError(error, m.find() ? Integer.parseInt(m.group(1)) : 0);
        }
    }
}
