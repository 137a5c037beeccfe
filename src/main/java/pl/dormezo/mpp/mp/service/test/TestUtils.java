/*
 * Static helpers that find marker entries in a list of names: the "##" results marker, or a
 * separator that is either empty or "#". Each search filters the stream and then maps a match back
 * through indexOf, giving that value's first position in the list, or -1 when no entry matches.
 */
package pl.dormezo.mpp.mp.service.test;

import java.util.List;
import java.util.function.Predicate;

final class TestUtils {
  private static final int INDEX_NOT_FOUND = -1;
  private static final String EMPTY_SEPARATOR = "";
  final static String DEFAULT_SEPARATOR = "#";
  final static String RESULT_SEPARATOR = "##";

  /**
   * Throws so that no instance can be made, even through reflection.
   */
  private TestUtils() {
    throw new UnsupportedOperationException();
  }

  static int getResultsIndex(List<String> names) {
    return names.stream()
        .filter(equalWithResultSeparator())
        .map(names::indexOf)
        .findAny()
        .orElse(INDEX_NOT_FOUND);
  }

  private static Predicate<String> equalWithResultSeparator() {
    return name -> name.equals(RESULT_SEPARATOR);
  }

  static int getSeparatorIndex(List<String> names) {
    return names.stream()
        .filter(equalWithEmptyAndDefaultSeparator())
        .map(names::indexOf)
        .findAny()
        .orElse(INDEX_NOT_FOUND);
  }

  private static Predicate<String> equalWithEmptyAndDefaultSeparator() {
    // Matches are exact, so "##" never counts as a default separator.
    return name -> name.equals(EMPTY_SEPARATOR) || name.equals(DEFAULT_SEPARATOR);
  }
}
