/*
 * Links each argument data type to a Java class, decodes argument text into values for the simple
 * types, and finds a type from a class or a class name. OBJECT, SPECIFIED_CLASS and EXTERNAL_CLASS
 * all hold Object.class, so a lookup by class tells them apart only by declaration order.
 * getByClassName loads the class first and then matches it through getByClass.
 */
package pl.dormezo.mpp.domain.mp.functions;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

    /** Turns the text of a simple-typed argument into its value; blank text gives null, dates are yyyy-MM-dd. */
    public Object decode(String value) {
        // STRING keeps blank text, so "  " decodes to "  " for STRING but to null for the other
        // types.
        if (value == null || (this != STRING && value.trim().isEmpty())) {
            return null;
        }
        switch (this) {
            case STRING:
                return value;
            case INTEGER:
                // Non-numeric text throws NumberFormatException; "12.5" fails here, while NUMBER
                // turns it into BigDecimal 12.5.
                return Integer.valueOf(value.trim());
            case NUMBER:
                return new BigDecimal(value.trim());
            case BOOLEAN:
                // Only "true", in any letter case, gives true; other text such as "yes" gives
                // false.
                return Boolean.valueOf(value.trim());
            case DATE:
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // Non-lenient parsing rejects out-of-range fields, so the 30th of February
                    // throws instead of rolling over into March.
                    format.setLenient(false);
                    return format.parse(value.trim());
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            // OBJECT, SPECIFIED_CLASS and EXTERNAL_CLASS reach this with non-blank text.
            default:
                throw new IllegalArgumentException("not a simple type: " + this);
        }
    }

    public static Set<FunctionArgumentDataType> getComplexTypes() {
        return EnumSet.of(OBJECT, SPECIFIED_CLASS, EXTERNAL_CLASS);
    }

    /** A class matching no simple type is SPECIFIED_CLASS. */
    public static FunctionArgumentDataType getByClass(Class<?> clazz) {
        // EnumSet.range follows declaration order, so only STRING through OBJECT are tried, and
        // Object.class resolves to OBJECT.
        for (FunctionArgumentDataType type : EnumSet.range(STRING, OBJECT)) {
            if (type.argumentClass.equals(clazz)) {
                return type;
            }
        }
        return SPECIFIED_CLASS;
    }

    public static FunctionArgumentDataType getByClassName(String className) {
        try {
            // A missing class or a linkage failure is wrapped in HyperonException, with the name
            // in the message.
            return getByClass(Class.forName(className));
        } catch (ClassNotFoundException | LinkageError e) {
            throw new HyperonException("unknown argument class: " + className, e);
        }
    }
}
