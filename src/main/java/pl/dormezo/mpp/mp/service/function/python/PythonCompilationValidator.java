/*
 * Checks a Python function body by building its source with PythonPreprocessor and evaluating it
 * in a new Jep sub-interpreter. validate opens one interpreter per call and closes it through
 * try-with-resources. A JepException becomes a single error at position 0 on a fresh
 * ValidationResult; with no exception the result holds no errors.
 */
package pl.dormezo.mpp.mp.service.function.python;

import io.oblevik.runtime.invoker.PythonPreprocessor;

import jep.Interpreter;
import jep.JepConfig;
import jep.JepException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.service.function.FunctionBodyValidator;
import pl.dormezo.mpp.mp.service.function.ValidationResult;

public class PythonCompilationValidator implements FunctionBodyValidator {

    private static final Logger log = LoggerFactory.getLogger(PythonCompilationValidator.class);

    private static final String TMP_FUNCTION_NAME = "function_python_tmp";

    private static final PythonPreprocessor PREPROCESSOR = new PythonPreprocessor();

    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        return null;
    }

    @Override
    public ValidationResult validate(FunctionImplDto dto) {
        ValidationResult result = new ValidationResult();
        try (Interpreter interpreter = initInterpreter()) {
            // The body is wrapped under a fixed temporary name with the DTO's argument list, so
            // any failure to evaluate the generated source surfaces as a JepException.
            String buildFunction = PREPROCESSOR.apply(TMP_FUNCTION_NAME, dto.getArgumentsAsString(), dto.getBody());
            interpreter.eval(buildFunction);
        } catch (JepException e) {
            log.error(e.getMessage(), e);
            // The exception message is recorded at position 0 because no location is taken from
            // the exception.
            result.addError(e.getMessage(), 0);
        }
        return result;
    }

    private Interpreter initInterpreter() throws JepException {
        JepConfig config = new JepConfig();

        // A default configuration is used for every sub-interpreter.
        return config.createSubInterpreter();
    }
}
