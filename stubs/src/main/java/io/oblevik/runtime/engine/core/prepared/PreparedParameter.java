// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.model.MpParameter;
import java.util.List;

public class PreparedParameter {
  private final MpParameter metadata;
  private final int masterId;
  private final List<String[]> rows;

  public PreparedParameter(MpParameter metadata, int masterId, List<String[]> rows) {
    this.metadata = metadata;
    this.masterId = masterId;
    this.rows = rows;
  }

  public Object getMetadata() {
    return metadata;
  }

  public int getMasterId() {
    return masterId;
  }

  public List<String[]> getRows() {
    return rows;
  }

  public boolean isNullable() {
    return metadata.isNullable();
  }

  public boolean isCacheable() {
    return metadata.isCacheable();
  }
}
