/*
 * Creates function implementation DTOs for the four function types, choosing the class by
 * FunctionType from two immutable maps. One map holds no-argument constructors for empty
 * instances; the other holds constructors that take the function name. The public methods start
 * from one of these maps and then set the body and arguments, and the id for the overload that
 * takes implId. An unknown or null type fails on both paths: IllegalStateException from the empty
 * path, and a logged UnknownFunctionTypeException from the named path.
 */
package pl.dormezo.mpp.mp.dao;

import com.google.common.collect.ImmutableMap;

import io.oblevik.runtime.function.FunctionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.mp.api.dto.flow.FlowFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.PythonFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;

public class FunctionFactory {

    private static final Logger log = LoggerFactory.getLogger(FunctionFactory.class);

    /**
     * Throws so the class cannot be instantiated even through reflection; all members are static.
     */
    private FunctionFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps each type to a constructor that takes the function name.
     */
    private static final Map<FunctionType, Function<String, FunctionImplDto>> FUNCTION_TYPES_AND_IMPL_MAPPING =
            ImmutableMap.of(
                    FunctionType.RHINO, RhinoFunctionDto::new,
                    FunctionType.GROOVY, GroovyFunctionDto::new,
                    FunctionType.PYTHON, PythonFunctionDto::new,
                    FunctionType.FLOW, FlowFunctionDto::new
            );

    /**
     * Maps the same types to no-argument constructors; both maps need the same keys, or the named
     * and empty paths will disagree on which types are known.
     */
    private static final Map<FunctionType, Supplier<FunctionImplDto>> FUNCTION_TYPES_AND_DEFAULT_IMPL_MAPPING =
            ImmutableMap.of(
                    FunctionType.RHINO, RhinoFunctionDto::new,
                    FunctionType.GROOVY, GroovyFunctionDto::new,
                    FunctionType.PYTHON, PythonFunctionDto::new,
                    FunctionType.FLOW, FlowFunctionDto::new
            );

    /**
     * Starts from an empty instance, so no name is passed; the argument list is set as given.
     */
    public static FunctionImplDto createFunctionBody(FunctionType type, List<FunctionFormalArgumentDto> arguments,
                                                     String body) {
        FunctionImplDto functionImpl = createEmptyFunctionImpl(type);
        functionImpl.setBody(body);
        functionImpl.setArguments(arguments);
        return functionImpl;
    }

    /**
     * Each argument string is parsed by FunctionFormalArgumentDto.fromSignature before being set.
     */
    public static FunctionImplDto createFunctionBody(FunctionType type, Collection<String> args, String body) {
        FunctionImplDto functionImpl = createEmptyFunctionImpl(type);
        functionImpl.setBody(body);
        functionImpl.setArguments(getArgumentsDtos(args));
        return functionImpl;
    }

    private static List<FunctionFormalArgumentDto> getArgumentsDtos(Collection<String> argNames) {
        return argNames.stream().map(FunctionFormalArgumentDto::fromSignature).collect(Collectors.toList());
    }

    /**
     * Non-empty formalArgs take priority and are copied into a new ArrayList; when they are null
     * or empty, the raw args string goes to setArguments instead.
     */
    static FunctionImplDto createFunction(FunctionType type, String fname, int implId, String body, String args,
                                          Collection<FunctionFormalArgumentDto> formalArgs) {
        FunctionImplDto function = createFunction(type, fname, body);
        function.setId(implId);
        if (formalArgs != null && !formalArgs.isEmpty()) {
            function.withArgs(new ArrayList<>(formalArgs));
        } else {
            function.setArguments(args);
        }
        return function;
    }

    /**
     * ImmutableMap.get returns null for an unknown or null type, which ends in
     * IllegalStateException.
     */
    public static FunctionImplDto createEmptyFunctionImpl(FunctionType functionType) {
        Supplier<FunctionImplDto> supplier = FUNCTION_TYPES_AND_DEFAULT_IMPL_MAPPING.get(functionType);
        if (supplier == null)
            throw new IllegalStateException("unknown function impl type: " + functionType);
        return supplier.get();
    }

    /**
     * An empty instance with exactly one argument, the default context from
     * FunctionFormalArgumentDto.newDefaultContext.
     */
    public static FunctionImplDto createFunctionWithDefaultArgument(FunctionType functionType) {
        FunctionImplDto functionImplDto = createEmptyFunctionImpl(functionType);
        functionImplDto.withArg(FunctionFormalArgumentDto.newDefaultContext());
        return functionImplDto;
    }

    public static FunctionImplDto createFunction(FunctionType type, String fname, String body) {
        FunctionImplDto function = createFunction(type, fname);
        function.setBody(body);
        return function;
    }

    /**
     * Passes fname to the type's constructor; an unknown type is logged at error level before the
     * exception is thrown.
     */
    private static FunctionImplDto createFunction(FunctionType type, String fname) {
        Function<String, FunctionImplDto> implDtoFunction = FUNCTION_TYPES_AND_IMPL_MAPPING.get(type);
        if (implDtoFunction == null) {
            log.error("Unknown function type: {}. Known function types are: {}, {}, {}", type, FunctionType.GROOVY,
                    FunctionType.RHINO, FunctionType.PYTHON);
            throw new UnknownFunctionTypeException(type);
        }
        return implDtoFunction.apply(fname);
    }

}
