/*
 * Abstract base for script function DTOs, extending the engine's Function with a numeric id and a
 * contract for arguments, body, copying and digest data. Subclasses own the argument list. The
 * helpers here read that list through getArguments to render names and signatures, and to pick out
 * the arguments other than the default context.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import io.oblevik.runtime.engine.core.function.Function;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class FunctionImplDto extends Function {

    private static final String DELIMITER = ", ";

    protected int id;

    /**
     * Passes a null name and type to Function; the subclasses use the two-argument constructor
     * instead.
     */
    public FunctionImplDto() {
        super(null, null);
    }

    public FunctionImplDto(String name, String type) {
        super(name, type);
    }


    public abstract String getInfo();

    public abstract FunctionImplDto copy();

    public abstract FunctionImplDto withArg(FunctionFormalArgumentDto arg);

    public abstract FunctionImplDto withArgs(Iterable<FunctionFormalArgumentDto> args);

    public abstract List<String> getDataToDigest();

    public abstract int getArgumentsCount();

    @Deprecated
    public abstract String body();

    public abstract String getBody();

    public abstract void setBody(String body);

    public abstract void setArguments(String argumentsSignaturesList);

    public abstract void setArguments(List<FunctionFormalArgumentDto> arguments);

    public abstract List<FunctionFormalArgumentDto> getArguments();

    /**
     * Copies only the id; each subclass copies its own arguments and body.
     */
    protected void copyBasicFields(FunctionImplDto dto) {
        dto.setId(this.id);
    }

    /**
     * Returns a new list; for example, arguments ctx, a and b give [a, b].
     */
    public List<FunctionFormalArgumentDto> getExtraArguments() {
        return getArguments().stream().filter(this::argIsNotDefaultContext).collect(Collectors.toList());
    }

    /**
     * Builds a new default context on each call and compares by name, so any argument named ctx
     * counts as the default context whatever its type.
     */
    public boolean argIsNotDefaultContext(FunctionFormalArgumentDto arg) {
        return !Objects.equals(arg, FunctionFormalArgumentDto.newDefaultContext());
    }

    public String toString() {
        return this.getType();
    }

    /**
     * Joins each argument's getSignature with ", ". Every argument needs a data type set, or this
     * throws.
     */
    public String getArgumentsSignature() {
        return getArguments().stream().map(FunctionFormalArgumentDto::getSignature).collect(Collectors.joining(DELIMITER));
    }

    /**
     * Names only; for example, arguments ctx and a give "ctx, a".
     */
    public String getArgumentsAsString() {
        return getArguments().stream().map(FunctionFormalArgumentDto::getName).collect(Collectors.joining(DELIMITER));
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
