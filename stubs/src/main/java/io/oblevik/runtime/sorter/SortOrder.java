// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sorter;

public enum SortOrder {
  ASC, DESC
}
