/*
 * Checks that a Rhino function body compiles, without running it, and records problems in a
 * supplied ValidationResult. validateAndDecorate wraps the preprocessed body in a function with
 * the given parameter list, appends a fixed set of helper functions, and compiles the result in
 * interpreted mode. An error reporter receives the wrapper's name and the body's line count.
 * createFullBody has to run before the reporter is built, because it sets bodyLines. Each
 * validation enters and exits its own Context.
 */
package pl.dormezo.mpp.mp.service.function.rhino.validator;

import io.oblevik.runtime.invoker.RhinoPreprocessor;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.function.FunctionBodyValidator;
import pl.dormezo.mpp.mp.service.function.ValidationResult;

public class RhinoCompilationValidator implements FunctionBodyValidator {
    private static final Logger log = LoggerFactory.getLogger(RhinoCompilationValidator.class);

    private final String body;
    private final String args;
    private static final int INITIAL_EXTENT = 256;
    /**
     * In Rhino, -1 selects interpreted mode, so compiling generates no bytecode.
     */
    private static final int OPTIMIZATION_LEVEL = -1;
    private static final String TEMP_FUNCTION_NAME = "__compilation_verifier_function";
    /**
     * Set by createFullBody from the preprocessed body and passed to the error reporter; it stays
     * zero until a full body has been built.
     */
    private int bodyLines = 0;

    public RhinoCompilationValidator(String body, String args) {
        this.body = body;
        this.args = args;
    }

    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        // Building the full body first also fills bodyLines, which compileAndApplyErrors hands to
        // the reporter.
        String fullBody = createFullBody(args, body);
        compileAndApplyErrors(fullBody, resultToDecorate);
        return resultToDecorate;
    }

    private void compileAndApplyErrors(final String fullBody, ValidationResult resultToDecorate) {
        log.trace("validating rhino function: \n{}", fullBody);
        // A new factory per call forces one feature index on and leaves all others at their
        // defaults.
        ContextFactory cf = new ContextFactory() {
            @Override
            protected boolean hasFeature(Context cx, int featureIndex) {
                if (featureIndex == 11) return true;
                return super.hasFeature(cx, featureIndex);
            }
        };

        // enterContext binds the context to the current thread; the finally block's Context.exit
        // must pair with it on every path.
        Context cx = cf.enterContext();
        cx.setOptimizationLevel(OPTIMIZATION_LEVEL);
        cx.setErrorReporter(new CompilationValidationErrorReporter(resultToDecorate, TEMP_FUNCTION_NAME, bodyLines));
        try {
            Scriptable scope = cx.initStandardObjects();
            cx.compileFunction(scope, fullBody, "", 0, null);
        } catch (EvaluatorException e) {
            // The reporter has already added the errors to the result, so the exception is only
            // traced and the decorated result is still returned.
            log.trace(e.getMessage()); // already processed
            return;
        } finally {
            Context.exit();
        }
    }

    private String createFullBody(String args, String rawBody) {
        // The preprocessed text, not the raw body, is compiled, so error positions refer to the
        // preprocessed form.
        final String body = new RhinoPreprocessor(rawBody).preprocess().get();
        StringBuilder sb = new StringBuilder(body.length() + INITIAL_EXTENT);
        sb.append("function ")
                .append(TEMP_FUNCTION_NAME);
        sb.append('(');
        // A blank parameter list gives an empty "()" wrapper.
        if (StringUtils.isNotBlank(args)) {
            sb.append(args);
        }
        sb.append(") {");
        sb.append('\n');
        sb.append(body);
        // split drops trailing empty strings, so "a\nb\n" counts 2 lines and an empty body counts
        // 1.
        this.bodyLines = body.split("\n").length;

        sb.append('\n');
        // The helpers follow the body inside the wrapper; function declarations are hoisted, so
        // body code can call them.
        appendStandardFunctions(sb);
        sb.append('}');
        return sb.toString();
    }

    /** Hard coded standard library of Rhino functions **/

    void appendStandardFunctions(StringBuilder sb) {
        // These marker comments bracket the helper block inside the generated source.
        appendLine(sb, "//#std::begin");
        appendStdFunction(sb, "_integer", "type.getInteger");
        appendStdFunction(sb, "_number", "type.getNumber");
        appendStdFunction(sb, "_decimal", "type.getDecimal");
        appendStdFunction(sb, "_date", "type.getDate");
        appendStdFunction(sb, "_boolean", "type.getBoolean");
        appendStdFunction(sb, "_string", "type.getString");

        // The aliases delegate to other helpers, so _int(x) calls _integer(x), which calls
        // type.getInteger(x).
        appendStdFunction(sb, "_int", "_integer");
        appendStdFunction(sb, "_bool", "_boolean");
        appendStdFunction(sb, "_str", "_string");

        // The two-argument forms call the target with one argument when the second is undefined,
        // and with both otherwise.
        appendStdFunction2arg(sb, "_num", "type.getNumber");
        appendStdFunction2arg(sb, "_dec", "type.getDecimal");

        appendLine(sb, "//#std::end");
    }

    void appendStdFunction(StringBuilder sb, String f1, String f2) {
        appendLine(sb, String.format("function %s(x){return %s(x);}", f1, f2));
    }

    void appendStdFunction2arg(StringBuilder sb, String f1, String f2) {
        // For "_num" this produces: function _num(x,y){return y===undefined ? type.getNumber(x) :
        // type.getNumber(x,y);}
        appendLine(sb, String.format("function %s(x,y){return y===undefined ? %s(x) : %s(x,y);}", f1, f2, f2));
    }


    void appendLine(StringBuilder sb, String line) {
        // Every generated line ends with a newline, including the end marker, before the closing
        // brace is added.
        sb.append(line).append('\n');
    }

}
