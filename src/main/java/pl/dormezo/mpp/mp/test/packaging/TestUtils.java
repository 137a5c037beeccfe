package pl.dormezo.mpp.mp.test.packaging;

import java.util.List;
import java.util.function.Predicate;

public final class TestUtils {
    private static final int INDEX_NOT_FOUND = -1;

    public static final String AT_CHAR = "@";
    public static final String COLON_CHAR = ":";
    public static final String DIFF = "Diff:";
    public static final String EVALUATED = "Evaluated:";
    public static final String DEFAULT_SEPARATOR = "#";
    /**
     * Matching is exact, so a "##" column never counts as the "#" separator and vice versa.
     */
    public static final String RESULT_SEPARATOR = "##";
    public static final String SHEET_CONFIG_NAME = "CONFIG";
    public static final String SCOPE_DEFINITION = "SCOPE DEFINITION";

    private TestUtils() {
        // Throwing also blocks instantiation through reflection, not only through the private
        // access.
        throw new UnsupportedOperationException();
    }

    /**
     * Finds the index of the results separator column.
     *
     * @param names column names
     * @return index of the results separator, -1 if not present
     */
    public static int getResultsIndex(final List<String> names) {
        // indexOf returns the first position, so duplicate "##" columns resolve to the first one.
        // Names must not contain null, since equals is called on each name.
        return names.stream().filter(equalResultSeparator())
            .map(names::indexOf)
            .findAny().orElse(INDEX_NOT_FOUND);
    }

    private static Predicate<String> equalResultSeparator() {
        return name -> name.equals(RESULT_SEPARATOR);
    }

    /**
     * Finds the index of the default separator column.
     *
     * @param names column names
     * @return index of the default separator, -1 if not present
     */
    public static int getSeparatorIndex(final List<String> names) {
        return names.stream().filter(isEqualDefaultSeparator())
            .map(names::indexOf)
            .findAny().orElse(INDEX_NOT_FOUND);
    }

    private static Predicate<String> isEqualDefaultSeparator() {
        return name -> name.equals(DEFAULT_SEPARATOR);
    }

}
