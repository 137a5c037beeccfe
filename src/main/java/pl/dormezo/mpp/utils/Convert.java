/*
 * Converts values through BeanUtils ConvertUtils. A DateConverter is registered in a static block
 * so Date conversion accepts the listed year-first patterns. BigDecimal parsing through Oblevik's
 * TypeConverter is also offered, with optional rounding. The registration changes the shared
 * ConvertUtils registry once this class is loaded, so it affects other callers of ConvertUtils
 * too.
 */
package pl.dormezo.mpp.utils;

import io.oblevik.runtime.helper.TypeConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;

public final class Convert {

    private static final String[] DATE_FORMATS = {
        "yyyy-MM-dd",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm"
    };

    private static final TypeConverter typeConverter = TypeConverter.getInstance();

    static {
        DateConverter converter = new DateConverter();
        converter.setPatterns(DATE_FORMATS);
        ConvertUtils.register(converter, Date.class);
    }

    private Convert() {
        throw new UnsupportedOperationException();
    }

    public static <T> List<T> convertList(Class<T> type, List<String> values) {
        List<T> list = new ArrayList<>();

        // Each string is converted on its own, and the result keeps input order.
        for (String v : values) {
            list.add(convert(type, v));
        }

        return list;
    }
    @SuppressWarnings("unchecked")
    public static <T> T convert(Class<T> type, Object value) {
        return (T) ConvertUtils.convert(value, type);
    }

    /**
     * Converts through BeanUtils, while convertToBigDecimal below uses Oblevik's TypeConverter. The
     * two may parse the same input differently.
     */
    public static BigDecimal convert2BigDecimal(Object value) {
        return (BigDecimal) ConvertUtils.convert(value, BigDecimal.class);
    }

    public static BigDecimal convertToBigDecimal(Object value) {
        return typeConverter.getDecimal(value);
    }

    public static BigDecimal convertToBigDecimal(Object value, int scale) {
        BigDecimal number = convertToBigDecimal(value);
        // Rounds half up, so 2.345 at scale 2 gives 2.35. A null conversion result is returned as
        // null instead of being rounded.
        return number != null ? number.setScale(scale, BigDecimal.ROUND_HALF_UP) : null;
    }
}
