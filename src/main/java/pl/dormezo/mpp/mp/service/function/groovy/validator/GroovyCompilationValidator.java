/*
 * Checks whether a fixed Groovy script text compiles by handing it to one static CachedGroovyShell
 * and adding the errors it reports to a result. validateAndDecorate requires the passed result to
 * be a GroovyValidationResult and returns that same object.
 */
package pl.dormezo.mpp.mp.service.function.groovy.validator;

import io.oblevik.runtime.function.groovy.shell.CachedGroovyShell;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;

import pl.dormezo.mpp.mp.service.function.FunctionBodyValidator;
import pl.dormezo.mpp.mp.service.function.ValidationResult;

public class GroovyCompilationValidator implements FunctionBodyValidator {

    private static final CachedGroovyShell SHELL_INSTANCE = new CachedGroovyShell(new FunctionLoggerCreator());

    private final String scriptText;

    public GroovyCompilationValidator(String scriptText) {
        this.scriptText = scriptText;
    }

    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        ((GroovyValidationResult) resultToDecorate).addErrors(SHELL_INSTANCE.validate(scriptText));
        return resultToDecorate;
    }

}
