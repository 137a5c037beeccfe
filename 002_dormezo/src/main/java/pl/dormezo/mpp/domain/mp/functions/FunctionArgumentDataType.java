package pl.dormezo.mpp.domain.mp.functions;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

/**
 * Data type of a function's formal argument. SPECIFIED_CLASS holds a class known to the studio,
 * EXTERNAL_CLASS one that cannot be loaded here.
 */
public enum FunctionArgumentDataType {
    STRING(String.class),
    INTEGER(Integer.class),
    NUMBER(BigDecimal.class),
    BOOLEAN(Boolean.class),
    DATE(Date.class),
    OBJECT(Object.class),
    SPECIFIED_CLASS(Object.class),
    EXTERNAL_CLASS(Object.class);

    public final Class<?> argumentClass;

    FunctionArgumentDataType(Class<?> argumentClass) {
        this.argumentClass = argumentClass;
    }

    public String getCanonicalName() {
        return argumentClass.getCanonicalName();
    }

    public static Set<FunctionArgumentDataType> getComplexTypes() {
        return EnumSet.of(OBJECT, SPECIFIED_CLASS, EXTERNAL_CLASS);
    }

    /** A class matching no simple type is SPECIFIED_CLASS. */
    public static FunctionArgumentDataType getByClass(Class<?> clazz) {
        for (FunctionArgumentDataType type : EnumSet.range(STRING, OBJECT)) {
            if (type.argumentClass.equals(clazz)) {
                return type;
            }
        }
        return SPECIFIED_CLASS;
    }

    public static FunctionArgumentDataType getByClassName(String className) {
        try {
            return getByClass(Class.forName(className));
        } catch (ClassNotFoundException | LinkageError e) {
            throw new HyperonException("unknown argument class: " + className, e);
        }
    }
}
