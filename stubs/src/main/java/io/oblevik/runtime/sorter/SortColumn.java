// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sorter;

import java.util.Locale;

public class SortColumn {
  private final String name;
  private final SortOrder order;
  private final Locale locale;
  private final boolean ignoreCase;
  private final boolean text;

  public SortColumn(String name, SortOrder order, Locale locale, boolean ignoreCase, boolean text) {
    this.name = name;
    this.order = order;
    this.locale = locale;
    this.ignoreCase = ignoreCase;
    this.text = text;
  }

  public String getName() {
    return name;
  }

  public SortOrder getOrder() {
    return order;
  }

  public Locale getLocale() {
    return locale;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  public boolean isText() {
    return text;
  }
}
