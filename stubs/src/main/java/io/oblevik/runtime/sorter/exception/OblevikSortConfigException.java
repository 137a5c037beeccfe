// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sorter.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class OblevikSortConfigException extends OblevikRuntimeException {
  public OblevikSortConfigException(String msg) {
    super(msg);
  }
}
