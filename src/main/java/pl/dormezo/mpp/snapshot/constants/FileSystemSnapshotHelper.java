/*
 * Implements SnapshotFileHelper directly on the local file system through java.nio Files, holding
 * no state of its own. Name tests and name extraction look only at the last element of a path.
 * Directory and parent strings use the "/" from SnapshotPath.SEPARATOR. Text is read as UTF-8, and
 * getModel hands JSON parsing to JsonFileUtil.
 */
package pl.dormezo.mpp.snapshot.constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.snapshot.util.JsonFileUtil;

public class FileSystemSnapshotHelper implements SnapshotFileHelper {

  @Override
  public boolean isFile(Path path, String fileExtension) {
    // A plain suffix test on the last path element, so "a.json" passes for ".json" and also for
    // "json".
    return Files.isRegularFile(path)
        && StringUtils.endsWith(getFileName(path), fileExtension);
  }

  @Override
  public boolean isFile(Path path, String prefix, String fileExtension) {
    return Files.isRegularFile(path)
        && StringUtils.startsWith(getFileName(path), prefix)
        && StringUtils.endsWith(getFileName(path), fileExtension);
  }

  @Override
  public boolean isDirectory(Path path) {
    return Files.isDirectory(path);
  }

  @Override
  public boolean isDirectory(Path path, String name) {
    // Path.endsWith compares whole name elements, not characters, so "/s/@params" matches
    // "@params" but not "params".
    return Files.isDirectory(path) && path.endsWith(name);
  }

  @Override
  public String getDirectoryName(Path path) {
    return StringUtils.substringBefore(getFileName(path), SnapshotPath.SEPARATOR.getPath());
  }

  @Override
  public String getFileName(Path path, String fileExtension) {
    // Cuts at the first occurrence of the extension: "x.json" with ".json" gives "x", and a name
    // without it comes back whole.
    return StringUtils.substringBefore(getFileName(path), fileExtension);
  }

  @Override
  public String getParent(Path path) {
    // Appends "/" after the parent, e.g. "/s/@params/a.json" gives "/s/@params/"; a path without a
    // parent throws NullPointerException.
    return StringUtils.join(path.getParent().toString(), SnapshotPath.SEPARATOR.getPath());
  }

  @Override
  public byte[] readAllBytes(Path path) throws IOException {
    return Files.readAllBytes(path);
  }

  @Override
  public BufferedReader newBufferedReader(Path path) throws IOException {
    return Files.newBufferedReader(path, StandardCharsets.UTF_8);
  }

  @Override
  public boolean containsLineWithElement(Path path, String element) throws IOException {
    try (java.util.stream.Stream<String> lines = Files.lines(path, StandardCharsets.UTF_8)) {
      // Trimming lets indented lines match, and try-with-resources closes the file.
      return lines.anyMatch(line -> line.trim().startsWith(element));
    }
  }

  @Override
  public <T> T getModel(Path path, Class<T> clazz) throws IOException {
    // An empty result becomes null, so callers must check for null.
    return JsonFileUtil.readFile(clazz, path).orElse(null);
  }

  private String getFileName(Path path){
    return path.getFileName().toString();
  }

}
