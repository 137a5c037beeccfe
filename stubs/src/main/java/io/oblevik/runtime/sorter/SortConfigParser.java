// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sorter;

import io.oblevik.runtime.sorter.exception.OblevikSortConfigException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SortConfigParser {
  private final String sort;
  private final List<String> outputCodes;

  public SortConfigParser(String sort, List<String> outputCodes) {
    this.sort = sort;
    this.outputCodes = outputCodes;
  }

  public SortConfig parse() {
    List<SortColumn> cols = new ArrayList<>();
    if (sort != null && !sort.isBlank()) {
      for (String item : sort.split(",")) {
        String[] t = item.trim().split("\\s+");
        if (!outputCodes.contains(t[0])) {
          throw new OblevikSortConfigException("unknown sort column: " + t[0]);
        }
        SortOrder order = SortOrder.ASC;
        Locale locale = null;
        boolean ignoreCase = false;
        boolean text = false;
        for (int i = 1; i < t.length; i++) {
          String o = t[i].toLowerCase();
          if (o.equals("asc") || o.equals("desc")) {
            order = SortOrder.valueOf(o.toUpperCase());
          } else if (o.equals("ignorecase")) {
            ignoreCase = true;
          } else if (o.equals("text")) {
            text = true;
          } else if (o.startsWith("locale=")) {
            locale = Locale.forLanguageTag(t[i].substring(7));
          } else {
            throw new OblevikSortConfigException("unknown sort option: " + t[i]);
          }
        }
        cols.add(new SortColumn(t[0], order, locale, ignoreCase, text));
      }
    }
    return new SortConfig(cols);
  }
}
