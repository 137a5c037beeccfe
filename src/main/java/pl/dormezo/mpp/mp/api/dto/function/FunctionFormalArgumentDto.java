/*
 * Describes one formal argument of a function: a name and a data type, plus a class name when the
 * type is a specified or external class. Static factories parse text such as "java.lang.String s"
 * or a bare legacy name into instances, and toLegacyArgs joins the names back into a comma list.
 * Constructors resolve the type through FunctionArgumentDataType and fall back to EXTERNAL_CLASS
 * when the class can't be resolved or loaded. getType and getSignature later load the class by
 * name on demand. Equality depends on the name alone.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.google.common.collect.Collections2;

import io.oblevik.runtime.engine.core.context.ParamContext;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import java.util.ArrayList;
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

    private final static Logger log = LoggerFactory.getLogger(FunctionFormalArgumentDto.class);
    /**
     * Matches a qualified class name with at least one dot, such as java.lang.String; a bare name
     * like String does not match.
     */
    private static final String REGEXP_JAVA_CLASS =
            "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)+\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";
    private static final String REGEXP_JAVASCRIPT_VARIABLE = ".?[a-zA-Z_\\$][0-9a-zA-Z_\\$]*";
    /**
     * Full form is a qualified type, whitespace, then a name: "java.math.BigDecimal amount" gives
     * TYPE java.math.BigDecimal and NAME amount.
     */
    private static final Pattern PATTERN_ARGUMENT_SIGNATURE = Pattern.compile(
            "^(?<TYPE>"+REGEXP_JAVA_CLASS+")\\s+(?<NAME>"+REGEXP_JAVASCRIPT_VARIABLE+")$");
    private static final Pattern PATTERN_LEGACY_ARG = Pattern.compile(
            "^(?<NAME>"+REGEXP_JAVASCRIPT_VARIABLE+")$");

    /**
     * If the enum lookup throws HyperonException, the class name is still stored and the argument
     * becomes EXTERNAL_CLASS instead of failing.
     */
    public FunctionFormalArgumentDto(String dataType, String name){
        this.name = name;
        try {
            this.dataType = FunctionArgumentDataType.getByClassName(dataType);
            if(this.dataType == FunctionArgumentDataType.SPECIFIED_CLASS)
                setSpecifiedClassCanonicalName(dataType);
        }catch (HyperonException e) {
            log.error("treat class as external ", e);
            setSpecifiedClassCanonicalName(dataType);
            this.dataType = FunctionArgumentDataType.EXTERNAL_CLASS;
        }
    }

    public FunctionFormalArgumentDto(Class dataType, String name){
        this.name = name;
        this.dataType = FunctionArgumentDataType.getByClass(dataType);
        // Only a SPECIFIED_CLASS result is changed: it records the canonical name and becomes
        // EXTERNAL_CLASS if that name cannot be loaded.
        changeToExternal(dataType.getCanonicalName());
    }

    public FunctionFormalArgumentDto(FunctionArgumentDataType dataType, String name){
        this.dataType = dataType;
        this.name = name;
    }

    public FunctionFormalArgumentDto(String name){
        this.dataType = null;
        this.name = name;
    }

    public static FunctionFormalArgumentDto newDefaultContext(){
        return fromLegacyArg("ctx");
    }

    /**
     * Null or blank input yields an empty list. Empty tokens are kept, so "a,,b" passes "" to
     * fromSignature, which throws IllegalArgumentException.
     */
    public static List<FunctionFormalArgumentDto> listFromSignature(final String argumentsSignaturesList){
        String[] args = StringUtils.splitPreserveAllTokens(StringUtils.trimToEmpty(argumentsSignaturesList), ",");
        List<FunctionFormalArgumentDto> formalArgs = new ArrayList<>(args.length);
        for(String argSignature : args){
            formalArgs.add(fromSignature(argSignature));
        }
        return formalArgs;
    }

    public static FunctionFormalArgumentDto fromSignature(final String signature){
        String signatureTrimmed = StringUtils.trimToEmpty(signature);

        // The bare-name form is tried first, so "ctx" becomes a ParamContext argument and "x" an
        // OBJECT argument before the typed form is considered.
        Matcher legacyArgMatcher = PATTERN_LEGACY_ARG.matcher(signatureTrimmed);
        if(legacyArgMatcher.find())
            return fromLegacyArg(legacyArgMatcher.group("NAME"));

        Matcher matcher = PATTERN_ARGUMENT_SIGNATURE.matcher(signatureTrimmed);
        if(matcher.find()){
            String type = matcher.group("TYPE");
            String name = matcher.group("NAME");
            return new FunctionFormalArgumentDto(type, name);
        }

        throw new IllegalArgumentException("Illegal argument signature passed in: " + signature);
    }

    private static FunctionFormalArgumentDto fromLegacyArg(String name){
        if("ctx".equals(name)){
            return new FunctionFormalArgumentDto(ParamContext.class, "ctx");
        }
        return new FunctionFormalArgumentDto(FunctionArgumentDataType.OBJECT, name);
    }

    public static String toLegacyArgs(List<FunctionFormalArgumentDto> formalArguments){
        Iterable<String> argsNames = Collections2.transform(formalArguments, FunctionFormalArgumentDto::getName);
        return StringUtils.join(argsNames, ", ");
    }

    /**
     * The getType call is only a probe: its result is discarded and only a load failure matters.
     */
    protected void changeToExternal(String type) {
        if (dataType == FunctionArgumentDataType.SPECIFIED_CLASS) {
            setSpecifiedClassCanonicalName(type);
            try {
                getType();
            } catch(HyperonException e) {
                log.error("treat class as external ", e);
                setDataType(FunctionArgumentDataType.EXTERNAL_CLASS);
            }
        }
    }

    /**
     * An external class may not be loadable here, so its stored name is used. Other types go
     * through getType, which throws HyperonException for a SPECIFIED_CLASS that cannot be loaded.
     */
    public String getSignature(){
        if(getDataType() == FunctionArgumentDataType.EXTERNAL_CLASS)
            return specifiedClassCanonicalName  + " " + getName();
        return getType().getCanonicalName() + " " + getName();
    }

    private int id;

    @NotBlank
    @Size(max = 40)
    private String name;

    @NotNull
    private FunctionArgumentDataType dataType;

    @Size(max = 200)
    private  String specifiedClassCanonicalName;

    /**
     * Property names as strings, matching the private fields, for code that refers to them by
     * name.
     */
    public static final class PROPERTIES{
        private PROPERTIES() {
        }

        public static final String ID = "id";

        public static final String NAME = "name";
        public static final String DATA_TYPE = "dataType";
        public static final String CLASS_NAME = "specifiedClassCanonicalName";
    }

    /**
     * Only the name is compared, so two arguments with the same name but different types are equal
     * and collapse into one in a set.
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
     * Uses the enum constructor, so copying does no class lookup and no external fallback.
     */
    public FunctionFormalArgumentDto copy(){
        FunctionFormalArgumentDto ret = new FunctionFormalArgumentDto(getDataType(), getName());
        ret.setId(getId());
        ret.setSpecifiedClassCanonicalName(getSpecifiedClassCanonicalName());
        return ret;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FunctionArgumentDataType getDataType() {
        return dataType;
    }

    public String getSpecifiedClassCanonicalName() {
        return specifiedClassCanonicalName;
    }

    public void setId(int id) {
        this.id = id;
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
     * For SPECIFIED_CLASS the class is loaded again on every call. Other types return the class
     * held by the enum constant, so a null dataType fails here.
     */
    public Class getType(){
        if(FunctionArgumentDataType.SPECIFIED_CLASS.equals(getDataType())){
            try {
                return Class.forName(getSpecifiedClassCanonicalName());
            } catch (ClassNotFoundException e) {
                throw new HyperonException("Class " + getSpecifiedClassCanonicalName() +" not found", e);
            }
        }
        return getDataType().argumentClass;
    }
}
