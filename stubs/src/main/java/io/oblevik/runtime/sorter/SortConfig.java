// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sorter;

import java.util.List;

public class SortConfig {
  private final List<SortColumn> columns;

  public SortConfig(List<SortColumn> columns) {
    this.columns = columns;
  }

  public List<SortColumn> getColumns() {
    return columns;
  }
}
