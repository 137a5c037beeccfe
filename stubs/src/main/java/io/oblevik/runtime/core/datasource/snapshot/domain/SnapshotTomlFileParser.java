// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

/** Reads and writes snapshot models as TOML. */
public class SnapshotTomlFileParser {

  public <T> T parse(String text, Class<T> type) {
    return new Toml().read(text).to(type);
  }

  public String print(Object model, int indent) {
    return new TomlWriter.Builder().indentValuesBy(indent).indentTablesBy(indent).build().write(model);
  }
}
