// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sync;

import java.util.ArrayList;
import java.util.List;

public class SyncResult<T> {
  private final List<T> created = new ArrayList<>();
  private final List<T> updated = new ArrayList<>();
  private final List<T> deleted = new ArrayList<>();

  public void addCreated(T t) {
    created.add(t);
  }

  public void addUpdated(T t) {
    updated.add(t);
  }

  public void addDeleted(T t) {
    deleted.add(t);
  }

  public boolean hasAnyChanges() {
    return !created.isEmpty() || !updated.isEmpty() || !deleted.isEmpty();
  }

  @Override
  public String toString() {
    return "SyncResult[created=" + created + ", updated=" + updated + ", deleted=" + deleted + "]";
  }
}
