// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/** Maps one snapshot file to its model; a malformed file gives IllegalStateException. */
public class SnapshotModelConverter<T> {
  private final SnapshotTomlFileParser parser;
  private final Class<T> type;

  public SnapshotModelConverter(SnapshotTomlFileParser parser, Class<T> type) {
    this.parser = parser;
    this.type = type;
  }

  public T createModel(Path path) throws IOException {
    return parser.parse(Files.readString(path, StandardCharsets.UTF_8), type);
  }

  public T createModel(Path path, Consumer<T> initializer) throws IOException {
    T model = createModel(path);
    if (model != null) {
      initializer.accept(model);
    }
    return model;
  }

  public void write(Path path, T model) throws IOException {
    write(path, model, 0);
  }

  public void write(Path path, T model, int indent) throws IOException {
    Files.createDirectories(path.getParent());
    Files.writeString(path, parser.print(model, indent), StandardCharsets.UTF_8);
  }
}
