package pl.dormezo.mpp.mp.test.arguments;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

/**
 * Holds function argument value source.
 * It has value, that will be used in test execution, if argument is not overridden.
 * It contains also function name, argument name and type.
 *
 */
@Getter
@EqualsAndHashCode(of = {"functionName", "type", "argumentName"})
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "argumentName", scope = FunctionArgumentValueSource.class)
public class FunctionArgumentValueSource implements TestArgument {

    private static final String NAME_ARGUMENT_SEPARATOR = "#";

    /**
     * Function identifier.
     */
    private String functionName;
    /**
     * Fully qualified class name of argument.
     */
    @Setter
    private String type;
    // This is the JSON identity key within this class's scope. Equality uses function name, type
    // and argument name but not value, so two sources differing only in value are equal.
    private String argumentName;
    /**
     * Value in String format.
     */
    @Setter
    private String value;

    /**
     * Function formal argument dto.
     */
    @JsonIgnore
    private FunctionFormalArgumentDto formalArgument;

    /**
     * Builds {@link FunctionArgumentValueSource} from argument code
     *
     * @param argCode code (functionName#argumentName)
     * @return built {@link FunctionArgumentValueSource} instance, null if it cannot be built.
     */
    public static FunctionArgumentValueSource fromCode(String argCode) {
        // Only codes containing '#' are treated as function argument codes; any other string
        // yields null rather than an instance.
        if (!argCode.contains(NAME_ARGUMENT_SEPARATOR)) {
            return null;
        }
        // The limit of 2 splits only at the first '#', so "calc#a#b" gives function "calc" and
        // argument "a#b", and "calc#" gives an empty argument name.
        String[] functionNameAndArg = argCode.split(NAME_ARGUMENT_SEPARATOR, 2);
        // Type and formal argument stay null here, so isComplete() is false until
        // setFormalArgument and setType are called.
        return new FunctionArgumentValueSource(functionNameAndArg[0], functionNameAndArg[1], null);
    }

    @SuppressWarnings("unused")
    public FunctionArgumentValueSource() {
    }

    public FunctionArgumentValueSource(@NotNull String functionName, @NotNull FunctionFormalArgumentDto argument,
                                       String value) {

        this.functionName = functionName;
        this.argumentName = argument.getName();
        this.value = value;
        this.type = argument.getType().getCanonicalName();
        this.formalArgument = argument;
    }

    public FunctionArgumentValueSource(@NotNull String functionName, @NotNull FunctionFormalArgumentDto argument) {
        this(functionName, argument, null);
    }

    public FunctionArgumentValueSource(@NotNull String functionName, @NotNull String argumentName, String value) {
        this.functionName = functionName;
        this.argumentName = argumentName;
        this.value = value;
    }

    @Override
    @JsonIgnore
    public String getCode() {

        // This is the inverse of fromCode: "calc#rate" splits back into the same function and
        // argument names.
        return functionName + NAME_ARGUMENT_SEPARATOR + argumentName;
    }

    @JsonIgnore
    public String getFormalArgumentName() {

        // Requires a formal argument. Instances built by fromCode or the name-based constructor
        // have none until setFormalArgument is called.
        return formalArgument.getType().getSimpleName();
    }

    @JsonIgnore
    public boolean isComplete() {

        return formalArgument != null && getType() != null;
    }

    @JsonIgnore
    public FunctionArgumentDataType getFormalArgumentDataType() {

        return formalArgument.getDataType();
    }

    @JsonIgnore
    public void setFormalArgument(FunctionFormalArgumentDto formalArgument) {
        this.formalArgument = formalArgument;
    }
}
