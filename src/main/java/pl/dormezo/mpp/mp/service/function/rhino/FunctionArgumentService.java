/*
 * Turns caller-supplied argument value sources into the ordered argument list for a function,
 * matching them by name to the function's extra formal arguments looked up through
 * PerspectiveProvider for a profile. createFunctionArgs walks the formal arguments in declared
 * order and resolves each through an ArgumentValueFetcher. Simple types are decoded from the
 * source's text, while complex types take the source's value as the name of a mocking function
 * called through ParamService and type-checked. fillArgumentsTypes only copies the formal argument
 * and type name into incomplete sources, without producing values. Problems are raised as
 * HyperonException or OblevikRuntimeException, and diagnostics go to the context's result.
 */
package pl.dormezo.mpp.mp.service.function.rhino;

import static pl.dormezo.mpp.utils.Messages.message;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.context.Context;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;

@Service
public class FunctionArgumentService {

    private static final Logger log = LoggerFactory.getLogger(FunctionArgumentService.class);

    private final PerspectiveProvider perspectiveProvider;

    private final ParamService paramService;

    /**
     * creates list of arguments to be passed to Rhino function
     *
     * @param functionName name of the function
     * @param argumentSources argument values as passed by caller
     * @param context context but for internal use only
     * @return list of arguments to be passed to Rhino function
     */
    public List<Object> createFunctionArgs(String functionName, Collection<FunctionArgumentValueSource> argumentSources, Context context, String profileCode) {
        log.debug("entering createFunctionArgs for function " + functionName);
        List<FunctionFormalArgumentDto> formalArguments = getFormalArguments(functionName, profileCode);
        // Maps.uniqueIndex throws IllegalArgumentException if two sources share an argument name;
        // sources whose names match no formal argument are ignored.
        Map<String, FunctionArgumentValueSource> namesToValueSources = Maps.uniqueIndex(argumentSources, FunctionArgumentValueSource::getArgumentName);
        List<Object> ret = new ArrayList<>();
        // The result follows the formal order, not the caller's: formal (a, b) with sources given
        // as b then a yields [value of a, value of b].
        for (FunctionFormalArgumentDto fa : formalArguments) {
            FunctionArgumentValueSource vs = namesToValueSources.get(fa.getName());
            // The first missing argument is marked in the context result and stops the build, so
            // later missing ones are not reported.
            if (vs == null) {
                reportMissingArgument(functionName, fa, context);
                throw new HyperonException(message("parametrization.functions.rhino.arguments.missingArgument", fa.getName(), functionName));
            }
            ArgumentValueFetcher valueFetcher = new ArgumentValueFetcher(fa, vs, context);
            ret.add(valueFetcher.getArgumentValue());
        }
        log.debug("leaving createFunctionArgs for function " + functionName);
        return ret;
    }

    /**
     * for arguments passed to simulation page by caller only value is passed, e.g. object name or code.
     * name of type/class of this object does not exist here. When we want to show rhino script e.g. in tree view,
     * we need to fill this object name/type from actual function property.
     * This method does it
     *
     * @param functionName name of the function to fill class name for
     * @param valueSources actual object set to fill function
     */
    public void fillArgumentsTypes(String functionName, List<FunctionArgumentValueSource> valueSources, String profileCode) {
        List<FunctionFormalArgumentDto> formalArguments = getFormalArguments(functionName, profileCode);
        // Indexing by name throws IllegalArgumentException if two formal arguments share a name.
        ImmutableMap<String, FunctionFormalArgumentDto> namesToFormalArgs = Maps.uniqueIndex(formalArguments, FunctionFormalArgumentDto::getName);
        for (FunctionArgumentValueSource vs : valueSources) {
            // Sources already complete are left untouched.
            if (!vs.isComplete()) {
                FunctionFormalArgumentDto formal = namesToFormalArgs.get(vs.getArgumentName());
                if (formal == null) {
                    // looks like function argument does not exist anymore. There is no huge damage done, simulation screen may not show classname for value.
                    // Source does not matter here, do not raise any exception
                    log.warn("fillArgumentsTypes: formal argument {} not found in function {}, using FunctionArgumentDataType.OBJECT", vs.getArgumentName(), functionName);
                    // A fallback formal argument of data type OBJECT lets the source still get a
                    // type filled in.
                    formal = new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, vs.getArgumentName());
                }
                // A null context is enough here because enrichValueSourceIfNeeded never reads the
                // context.
                new ArgumentValueFetcher(formal, vs, null).enrichValueSourceIfNeeded();
            }
        }

    }

    private List<FunctionFormalArgumentDto> getFormalArguments(String functionName, String profileCode) {
        FunctionDto f = perspectiveProvider.getFunction(functionName, profileCode);
        // Throws when the provider returns no function for this name and profile.
        if (f == null) {
            throw new OblevikRuntimeException("Function not found or unavailable for user: " + functionName);
        }
        return f.getImpl().getExtraArguments();
    }

    private void reportMissingArgument(String functionName, FunctionFormalArgumentDto arg, Context context) {
        String message = message("parametrization.functions.rhino.arguments.errorMissingArgument", arg.getName(), functionName);
        log.debug(message);
        // The missing entry is keyed by the code of a value source built from the function name
        // and formal argument, together with the expected type's canonical name.
        context.getResult().markMissing(new FunctionArgumentValueSource(functionName, arg).getCode(), arg.getType().getCanonicalName());
    }

    /**
     * Non-static inner class so that mocking calls can use the enclosing service's ParamService;
     * one instance pairs one formal argument with one value source.
     */
    class ArgumentValueFetcher {

        private final FunctionFormalArgumentDto formalArgument;
        private final FunctionArgumentValueSource valueSource;
        private final Context context;

        ArgumentValueFetcher(FunctionFormalArgumentDto formalArgument, FunctionArgumentValueSource valueSource, Context context) {
            this.formalArgument = formalArgument;
            this.valueSource = valueSource;
            this.context = context;
        }

        Object getArgumentValue() {
            // Enriching first means the source carries its formal argument and type before
            // decoding or any error message is built.
            enrichValueSourceIfNeeded();
            // For complex data types the source's value is not a literal but the name of a
            // function that produces the argument.
            if (FunctionArgumentDataType.getComplexTypes().contains(formalArgument.getDataType())) {
                // get argument by calling mocking function
                return callFunctionForMockValue();
            }
            try {
                // Any RuntimeException from decoding is rethrown with the raw value, the expected
                // type name and the source code in the message.
                return formalArgument.getDataType().decode(valueSource.getValue());
            } catch (RuntimeException e) {
                throw new HyperonException(message("parametrization.functions.rhino.arguments.errorDecodingArgument",
                        valueSource.getValue(), formalArgument.getType().getCanonicalName(), valueSource.getCode()), e);
            }
        }

        void enrichValueSourceIfNeeded() {
            // Values already set on the source are kept; only missing ones are taken from the
            // formal argument.
            if (valueSource.getFormalArgument() == null) {
                valueSource.setFormalArgument(formalArgument);
            }
            if (valueSource.getType() == null) {
                valueSource.setType(formalArgument.getType().getCanonicalName());
            }
        }

        private Object callFunctionForMockValue() {
            String mockingFunctionName = valueSource.getValue();
            context.getResult().addDebug(message("parametrization.functions.rhino.arguments.callingMockingFunction", mockingFunctionName, valueSource.getCode()));
            // The start time feeds the running-time debug entry written in the finally block, so
            // the duration is logged even when the call or the type check fails, e.g. 1000 to 1250
            // ms gives 250.
            long t = System.currentTimeMillis();
            try {
                Object ret = paramService.call(mockingFunctionName, context);
                verifyReturnType(ret);
                return ret;
            } catch (RuntimeException e) {
                // A RuntimeException from the call or the type check is rethrown wrapped, naming
                // the mocking function and the source code.
                throw new HyperonException(message("parametrization.functions.rhino.arguments.errorCallingMockingFunction", mockingFunctionName, valueSource.getCode()), e);
            } finally {
                context.getResult().addDebug(message("parametrization.functions.rhino.arguments.mockingFunctionRunningTime", mockingFunctionName, System.currentTimeMillis() - t));
            }
        }

        void verifyReturnType(Object returnedValue) {
            String mockingFunctionName = valueSource.getValue();
            // A null return only adds a warning and passes the type check below, so null becomes
            // the argument value.
            if (returnedValue == null) {
                context.getResult().addWarning(message("parametrization.functions.rhino.arguments.mockingFunctionReturnedNull", mockingFunctionName));
            } else {
                context.getResult().addDebug(message("parametrization.functions.rhino.arguments.returnedValue", returnedValue.toString()));
            }
            // The returned object must be an instance of the formal type; for example, a String
            // returned where Integer is declared throws.
            if (returnedValue != null && !formalArgument.getType().isInstance(returnedValue)) {
                throw new HyperonException(message("parametrization.functions.rhino.arguments.incorrectTypeReturned",
                        mockingFunctionName, valueSource.getCode(), returnedValue.getClass().getCanonicalName(), formalArgument.getType().getCanonicalName()));
            }
        }

    }

    public FunctionArgumentService(PerspectiveProvider perspectiveProvider, ParamService paramService) {
        this.perspectiveProvider = perspectiveProvider;
        this.paramService = paramService;
    }
}
