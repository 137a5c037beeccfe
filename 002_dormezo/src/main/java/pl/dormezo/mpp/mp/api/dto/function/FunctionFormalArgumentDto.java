/*
 * Models one formal argument of a script function as a name, a FunctionArgumentDataType and, for
 * class-typed arguments, a class name, and converts between that model and text. fromSignature and
 * listFromSignature parse text such as "ctx, a, java.math.BigDecimal x" into instances,
 * getSignature renders one back, and toLegacyArgs keeps only the names. A type string that
 * FunctionArgumentDataType rejects is kept as an EXTERNAL_CLASS with its name stored. A
 * SPECIFIED_CLASS that cannot be loaded by name also becomes EXTERNAL_CLASS. Equality and hashing
 * use the name alone.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import io.oblevik.runtime.engine.core.context.ParamContext;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;

public class FunctionFormalArgumentDto {
    private static final Logger log = LoggerFactory.getLogger(FunctionFormalArgumentDto.class);

    /**
     * Matches a qualified class name: one or more dot-terminated package segments followed by the
     * simple name, so an unqualified type such as String never matches.
     */
    private static final String REGEXP_JAVA_CLASS = "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)+\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";
    /**
     * Matches an argument name that starts with a letter, underscore or dollar and continues with
     * letters, digits, underscores or dollars, optionally preceded by one arbitrary character.
     */
    private static final String REGEXP_JAVASCRIPT_VARIABLE = ".?[a-zA-Z_\\$][0-9a-zA-Z_\\$]*";
    /**
     * Full signature form, anchored at both ends: a qualified type, whitespace, then a name. For
     * example "java.math.BigDecimal x" yields TYPE java.math.BigDecimal and NAME x.
     */
    private static final Pattern PATTERN_ARGUMENT_SIGNATURE = Pattern.compile("^(?<TYPE>" + REGEXP_JAVA_CLASS + ")" + "\\s+" + "(?<NAME>" + REGEXP_JAVASCRIPT_VARIABLE + ")$");
    /**
     * Bare-name form with no type, such as "ctx" or "amount"; being anchored, it fails on any text
     * containing a space or a dot.
     */
    private static final Pattern PATTERN_LEGACY_ARG = Pattern.compile("^(?<NAME>" + REGEXP_JAVASCRIPT_VARIABLE + ")$");

    private int id;
    @NotBlank
    @Size(max = 40)
    private String name;
    @NotNull
    private FunctionArgumentDataType dataType;
    @Size(max = 200)
    private String specifiedClassCanonicalName;

    /**
     * Resolves the type string through FunctionArgumentDataType. A SPECIFIED_CLASS result keeps
     * the string as its class name. A HyperonException from the lookup is logged, and the string
     * is then stored as an EXTERNAL_CLASS instead of the constructor failing.
     */
    public FunctionFormalArgumentDto(String dataType, String name) {
        this.name = name;
        try {
            this.dataType = FunctionArgumentDataType.getByClassName(dataType);
            if (this.dataType == FunctionArgumentDataType.SPECIFIED_CLASS) {
                setSpecifiedClassCanonicalName(dataType);
            }
        } catch (HyperonException e) {
            log.error("treat class as external ", e);
            setSpecifiedClassCanonicalName(dataType);
            this.dataType = FunctionArgumentDataType.EXTERNAL_CLASS;

        }
    }

    /**
     * Maps the class to a data type. For SPECIFIED_CLASS, changeToExternal then records the
     * class's canonical name and checks that the name can be loaded.
     */
    public FunctionFormalArgumentDto(Class dataType, String name) {
        this.name = name;
        this.dataType = FunctionArgumentDataType.getByClass(dataType);
        changeToExternal(dataType.getCanonicalName());
    }

    public FunctionFormalArgumentDto(FunctionArgumentDataType dataType, String name) {
        this.dataType = dataType;
        this.name = name;
    }

    /**
     * Leaves the data type null, so getType and getSignature throw NullPointerException until
     * setDataType is called.
     */
    public FunctionFormalArgumentDto(String name) {
        this.dataType = null;
        this.name = name;
    }

    /**
     * Builds a fresh ctx argument on each call; callers compare against it with equals, which
     * looks only at the name.
     */
    public static FunctionFormalArgumentDto newDefaultContext() {
        return fromLegacyArg("ctx");
    }

    /**
     * Splits the trimmed text on commas and keeps empty tokens. Null or blank input gives an empty
     * list, while "a," yields an empty second token that fromSignature rejects.
     */
    public static List<FunctionFormalArgumentDto> listFromSignature(String argumentsSignaturesList) {
        final String[] args = StringUtils.splitPreserveAllTokens(StringUtils.trimToEmpty(argumentsSignaturesList), ",");
        final List<FunctionFormalArgumentDto> formalArgs = new ArrayList<>(args.length);
        for (String argSignature : args)
            formalArgs.add(fromSignature(argSignature));
        return formalArgs;
    }

    public static FunctionFormalArgumentDto fromSignature(String signature) {
        String signatureTrimmed = StringUtils.trimToEmpty(signature);

        // The bare-name form is tried first, so a lone "ctx" goes through fromLegacyArg and
        // becomes the context argument.
        final Matcher legacyArgMatcher = PATTERN_LEGACY_ARG.matcher(signatureTrimmed);
        if (legacyArgMatcher.find()) {
            return fromLegacyArg(legacyArgMatcher.group("NAME"));
        }

        final Matcher matcher = PATTERN_ARGUMENT_SIGNATURE.matcher(signatureTrimmed);
        if (matcher.find()) {
            final String type = matcher.group("TYPE");
            final String name = matcher.group("NAME");
            return new FunctionFormalArgumentDto(type, name);
        }
        // Reached for unqualified types such as "String x", which neither pattern accepts, and for
        // empty tokens.
        throw new IllegalArgumentException("Illegal argument signature passed in: " + signature);
    }

    /**
     * Only the name ctx gets the ParamContext type; every other bare name becomes OBJECT.
     */
    private static FunctionFormalArgumentDto fromLegacyArg(String name) {
        if ("ctx".equals(name))
            return new FunctionFormalArgumentDto(ParamContext.class, "ctx");
        else
            return new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, name);
    }

    /**
     * Joins the names with a comma and a space, dropping types; for example, arguments ctx and a
     * give "ctx, a".
     */
    public static String toLegacyArgs(List<FunctionFormalArgumentDto> formalArguments) {
        final Collection<String> argsNames = Collections2.transform(formalArguments, FunctionFormalArgumentDto::getName);
        return StringUtils.join(argsNames, ", ");
    }

    /**
     * Acts only for SPECIFIED_CLASS. A class that cannot be loaded by name switches the argument to
     * EXTERNAL_CLASS.
     */
    protected void changeToExternal(String type) {
        if (dataType == FunctionArgumentDataType.SPECIFIED_CLASS) {
            setSpecifiedClassCanonicalName(type);
            try {
                // Used only as a loadability check; the loaded class is not kept.
                Class.forName(type);
            } catch (ClassNotFoundException e) {
                log.error("treat class as external ", e);
                setDataType(FunctionArgumentDataType.EXTERNAL_CLASS);
            }
        }
    }

    /**
     * External classes and non-ctx specified classes print the stored class name exactly as given.
     * Every other case prints the canonical name returned by getType, so a ctx argument prints its
     * resolved class.
     */
    public String getSignature() {
        //for example object abc , String x, io.dormezo.BigDecimal x
        if (getDataType() == FunctionArgumentDataType.EXTERNAL_CLASS) {
            return specifiedClassCanonicalName + " " + getName();
        } else if (getDataType() == FunctionArgumentDataType.SPECIFIED_CLASS && !isCtxArg()) {
            return specifiedClassCanonicalName + " " + getName();
        } else
            return getType().getCanonicalName() + " " + getName();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }


    /**
     * For {@link FunctionArgumentDataType#SPECIFIED_CLASS} the class is resolved by its canonical name,
     * falling back to the data type's class when it cannot be loaded.
     *
     * @return Returns argument java class
     */
    public Class getType() {
        if (FunctionArgumentDataType.SPECIFIED_CLASS.equals(getDataType())) {
            try {
                return Class.forName(getSpecifiedClassCanonicalName());
            } catch (ClassNotFoundException e) {
                // An unresolvable specified class falls back to the enum's own argument class
                // rather than throwing.
                log.info("unable to resolve argument class: {}", specifiedClassCanonicalName);
                return getDataType().argumentClass;
            }
        }

        return getDataType().argumentClass;
    }

    /**
     * Compares only the name, so two arguments with the same name but different types are equal;
     * FunctionImplDto relies on this to recognise the ctx argument.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FunctionFormalArgumentDto that = (FunctionFormalArgumentDto) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    /**
     * Copies id, type, name and class name into a new instance. The class name is assigned
     * directly, so the copy does not repeat the loadability check.
     */
    public FunctionFormalArgumentDto copy() {
        final FunctionFormalArgumentDto ret = new FunctionFormalArgumentDto(getDataType(), getName());
        ret.setId(this.getId());
        ret.setSpecifiedClassCanonicalName(getSpecifiedClassCanonicalName());

        return ret;
    }

    private boolean isCtxArg() {
        return "ctx".equals(getName());
    }

    public String getName() {
        return this.name;
    }

    public FunctionArgumentDataType getDataType() {
        return this.dataType;
    }

    public String getSpecifiedClassCanonicalName() {
        return this.specifiedClassCanonicalName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDataType(FunctionArgumentDataType dataType) {
        this.dataType = dataType;
    }

    public void setSpecifiedClassCanonicalName(String specifiedClassCanonicalName) {
        this.specifiedClassCanonicalName = specifiedClassCanonicalName;
    }

    /**
     * The DTO's property names as string constants, matching the private fields, for code that
     * refers to properties by name.
     */
    public static final class PROPERTIES {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DATA_TYPE = "dataType";
        public static final String CLASS_NAME = "specifiedClassCanonicalName";

        private PROPERTIES() {
        }


    }
}
