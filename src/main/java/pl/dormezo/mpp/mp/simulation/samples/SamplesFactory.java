/*
 * Builds a sample set for a simulation from a sample kind, a type name and a list of setting
 * strings. The type name is first mapped to a Java class, and that class drives how every setting
 * string is converted. List-based kinds convert the whole settings list; every other kind becomes
 * a range-based sample set.
 */
package pl.dormezo.mpp.mp.simulation.samples;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import pl.dormezo.hyperon.mp.simulation.samples.RangeBasedSamples;
import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.hyperon.mp.simulation.samples.SamplesType;
import pl.dormezo.mpp.mp.service.test.Convert;

public final class SamplesFactory {

    /**
     * Throwing here keeps even reflective callers from creating an instance of this static-only
     * factory.
     */
    private SamplesFactory() {
        throw new UnsupportedOperationException();
    }

    public static Samples<?> createSamples(SamplesType samplesType, String tordeTraType, List<String> settings) {
        Class<?> javaType = tordeTraTypeToJavaType(tordeTraType);

        // Any kind other than LIST_BASED falls through to the range-based branch below.
        if (samplesType == SamplesType.LIST_BASED) {
            return new Samples.ListBasedSamples(Convert.convertList(javaType, settings));
        }

        // With exactly three settings, the first two are converted to the target type and the
        // third to a BigDecimal. With any other size, a fourth setting is also passed on unchanged
        // as a string.
        return settings.size() == 3
                ? new RangeBasedSamples((Class) javaType,
                Convert.convert(javaType, settings.get(0)),
                Convert.convert(javaType, settings.get(1)),
                Convert.convert2BigDecimal(settings.get(2)))

                : new RangeBasedSamples((Class) javaType,
                Convert.convert(javaType, settings.get(0)),
                Convert.convert(javaType, settings.get(1)),
                Convert.convert2BigDecimal(settings.get(2)),
                settings.get(3));
    }

    /**
     * Converts tordeTra type to java type.
     */
    private static Class<?> tordeTraTypeToJavaType(String tordeTraType) {

        // Matching ignores case, so "Date" and "DATE" both give Date.class.
        if ("date".equalsIgnoreCase(tordeTraType)) {
            return Date.class;
        } else if ("integer".equalsIgnoreCase(tordeTraType)) {
            return Integer.class;
        } else if ("number".equalsIgnoreCase(tordeTraType)) {
            return BigDecimal.class;
        } else if ("string".equalsIgnoreCase(tordeTraType)) {
            return String.class;
        } else {
            // A type name outside the four known ones yields null, which createSamples passes on
            // as the target class.
            return null;
        }
    }
}
