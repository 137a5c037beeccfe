/*
 * Lists a MultiValue's keys in index order by reading its private indexMap field reflectively and
 * sorting the key-to-index entries by their index value; any failure is logged and rethrown
 * unchecked.
 */
package pl.dormezo.mpp.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import io.oblevik.runtime.engine.core.output.MultiValue;

public class MultiValueUtil {

  private static final Logger log = LoggerFactory.getLogger(MultiValueUtil.class);

  private MultiValueUtil() {
    throw new UnsupportedOperationException();
  }

  public static List<String> getKeys(MultiValue multiValue) {
    if (multiValue == null) {
      return null;
    }
    try {
      Map<String, Integer> indexMap = getIndexMap(multiValue);

      ArrayList<Map.Entry<String, Integer>> indexMapping = new ArrayList<>(indexMap.entrySet());
      // Sorting by index turns {"b"=1, "a"=0} into [a, b]; the stream is ordered, so entries with
      // equal indexes keep the map's iteration order.
      return indexMapping.stream()
          .sorted(mapEntryCompareByValue)
          .map(Map.Entry::getKey)
          .collect(Collectors.toList());

    } catch (Exception e) {
      // Reflection failures, such as a missing field, are logged here and then wrapped in
      // RuntimeException.
      log.error(e.getMessage(), e);
      throw new RuntimeException(e);
    }

  }

  // MultiValue does not expose its key index, so it is read reflectively
  private static Map<String, Integer> getIndexMap(MultiValue multiValue) throws IllegalAccessException {
    return (Map<String, Integer>) FieldUtils.readField(multiValue, "indexMap", true);
  }

  private static final Comparator<Map.Entry<String, Integer>> mapEntryCompareByValue = Comparator.comparing(Map.Entry::getValue);

}
