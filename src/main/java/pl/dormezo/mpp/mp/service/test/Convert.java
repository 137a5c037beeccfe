/*
 * Converts loosely typed values, mostly strings, into typed Java values through the Commons
 * BeanUtils `ConvertUtils` registry, or through `TypeConverter` for decimals. The static block
 * runs once, at class load, before any method here can run. It registers a date converter, so
 * dates are parsed with the listed patterns. The class cannot be instantiated.
 */
package pl.dormezo.mpp.mp.service.test;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;

import io.oblevik.runtime.helper.TypeConverter;

public final class Convert {

    private static TypeConverter typeConverter = new TypeConverter();

    private static final String[] DATE_FORMATS = new String[]{
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm"
    };

    static {
        DateConverter converter = new DateConverter();
        converter.setPatterns(DATE_FORMATS);
        // The registration goes into `ConvertUtils`' shared registry, so other `ConvertUtils` date
        // conversions also use these patterns.
        ConvertUtils.register(converter, Date.class);
    }

    private Convert() {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts each string in order into a new list. A null list throws `NullPointerException`.
     */
    public static <T> List<T> convertList(Class<T> type, List<String> list) {
        List<T> converted = new ArrayList<T>();
        for (String v : list) {
            converted.add(convert(type, v));
        }
        return converted;
    }

    public static <T> T convert(Class<T> type, Object value) {
        return (T) ConvertUtils.convert(value, type);
    }

    public static BigDecimal convert2BigDecimal(Object value) {
        return (BigDecimal) ConvertUtils.convert(value, BigDecimal.class);
    }

    public static BigDecimal convertToBigDecimal(Object value) {
        return typeConverter.getDecimal(value);
    }

    /**
     * Rounds half up, so 2.345 at scale 2 becomes 2.35. A null from the converter stays null
     * rather than failing.
     */
    public static BigDecimal convertToBigDecimal(Object value, int scale) {
        BigDecimal number = convertToBigDecimal(value);
        return number != null ? number.setScale(scale, RoundingMode.HALF_UP) : null;
    }
}
