// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.dao.external;

import io.oblevik.runtime.core.Jdbc;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ExternalStorageDao {
  private final Jdbc jdbc;

  public ExternalStorageDao(Jdbc jdbc) {
    this.jdbc = jdbc;
  }

  public void resolveExternalLevel(Collection<? extends ParameterEntry> rows, int levelIdx) {
    for (ParameterEntry e : rows) {
      String[] levels = e.getLevels();
      if (levelIdx < levels.length && levels[levelIdx] != null) {
        List<Map<String, Object>> r = jdbc.query("select $value from @externalstorage where id = ?", Integer.valueOf(levels[levelIdx]));
        levels[levelIdx] = r.isEmpty() ? null : String.valueOf(r.get(0).get("value"));
      }
    }
  }
}
