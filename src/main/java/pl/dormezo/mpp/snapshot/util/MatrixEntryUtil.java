/*
 * Escapes chosen substrings in each cell of a row by swapping them for a marked form, and reverses
 * that swap. At construction each string to escape is paired with "<#" + its mapped replacement
 * (or the string itself when unmapped) + "#>", and these pairs are kept in a fixed list. Encoding
 * replaces every decoded string with its marked form and decoding does the opposite, both applying
 * the pairs in list order to one cell at a time. With the defaults, "a;b\n" encodes to
 * "a<#s#>b<#n#>".
 */
package pl.dormezo.mpp.snapshot.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MatrixEntryUtil {

    private static final Set<String> DEFAULT_STRINGS_TO_ESCAPE = createDefaultStringsToEscape();
    /**
     * Replacement letters placed inside the markers for the default escaped strings.
     */
    private static final Map<String, String> DEFAULT_SPECIAL_CHARACTERS_MAPPING = createSpecialCharactersMapping();
    private static final String ENCODED_VALUE_PREFIX = "<#";
    private static final String ENCODED_VALUE_SUFFIX = "#>";

    /**
     * Order follows the map's iteration order, which is not fixed; with the defaults any order
     * gives the same result because no marked form contains another escaped string.
     */
    private final List<Mapping> mappings;

    private MatrixEntryUtil(Set<String> stringsToEscape, Map<String, String> specialCharactersMapping) {
        this.mappings = createDefaultEscapeMapping(stringsToEscape, specialCharactersMapping)
                .entrySet().stream()
                .map(entry -> new Mapping(entry.getKey(), entry.getValue()))
                .toList();
    }

    private Map<String, String> createDefaultEscapeMapping(Set<String> decodedStrings,
                                                           Map<String, String> specialCharactersMapping) {
        // Keys come from a Set, so toMap never meets a duplicate key.
        return decodedStrings.stream().collect(Collectors.toMap(Function.identity(), createEncodingFunction(specialCharactersMapping)));
    }

    public static MatrixEntryUtil createWithDefaultStringsToEscape() {
        return new MatrixEntryUtil(DEFAULT_STRINGS_TO_ESCAPE, DEFAULT_SPECIAL_CHARACTERS_MAPPING);
    }

    public static MatrixEntryUtil createWithCustomStringsToEscape(Set<String> stringsToEscape) {
        // With no mapping each string is wrapped as itself, e.g. "|" becomes "<#|#>".
        return new MatrixEntryUtil(stringsToEscape, Collections.emptyMap());
    }

    public static MatrixEntryUtil createWithCustomStringsToEscapeAndCustomMapping(Set<String> decodedStrings,
                                                                                  Map<String, String> specialCharactersMapping) {
        return new MatrixEntryUtil(decodedStrings, specialCharactersMapping);
    }


    private Function<String, String> createEncodingFunction(Map<String, String> specialCharactersMapping) {
        // Unmapped values fall back to themselves between the markers.
        return val -> ENCODED_VALUE_PREFIX + specialCharactersMapping.getOrDefault(val, val) + ENCODED_VALUE_SUFFIX;
    }

    /**
     * Returns a new array of the same length and leaves the input unchanged.
     */
    public String[] encodeEntry(String[] entry) {
        String[] encodedEntry = new String[entry.length];
        for (int i = 0; i < entry.length; i++) {
            String value = encode(entry[i]);
            encodedEntry[i] = value;
        }
        return encodedEntry;
    }

    private String encode(String entryValue) {
        // String::replace fits Transformable as value.replace(decoded, encoded), a literal
        // (non-regex) replacement of every occurrence.
        return transform(entryValue, String::replace);
    }

    public String[] decodeEntry(String[] encodedEntry) {
        String[] decodedEntry = new String[encodedEntry.length];
        for (int i = 0; i < encodedEntry.length; i++) {
            decodedEntry[i] = decode(encodedEntry[i]);
        }
        return decodedEntry;
    }

    private String decode(String entryValue) {
        // Arguments are swapped so each marked form is turned back into its original string.
        return transform(entryValue, (value, encoded, decoded) -> value.replace(decoded, encoded));
    }

    private String transform(String entryValue, Transformable action) {
        // Null and empty cells are returned unchanged, so null entries pass through both
        // directions.
        if (StringUtils.isEmpty(entryValue)) {
            return entryValue;
        }
        String transformedValue = entryValue;
        for (Mapping entry : mappings) {
            // Each pair is applied to the output of the previous one, so later pairs see text
            // already changed by earlier ones.
            transformedValue = action.transform(transformedValue, entry.decoded(), entry.encoded());
        }
        return transformedValue;
    }

    private static Set<String> createDefaultStringsToEscape() {
        return new HashSet<>(Arrays.asList(
                "\n",
                "\r",
                ";"
        ));
    }

    private static Map<String, String> createSpecialCharactersMapping() {
        Map<String, String> mapping = new HashMap<>();
        mapping.put("\n", "n");
        mapping.put("\r", "r");
        mapping.put(";", "s");
        return mapping;
    }

    @FunctionalInterface
    private interface Transformable {
        String transform(String value, String decoded, String encoded);
    }

    /**
     * Pairs an original string with its marked form.
     */
    record Mapping(String decoded, String encoded) {}
}
