/*
 * Declares the file tests, name extraction and reads that snapshot walking calls on paths.
 */
package pl.dormezo.mpp.snapshot.constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;

/**
 * File checks and reads used when walking a snapshot; FileSystemSnapshotHelper implements them
 * over java.nio.file.Files.
 */
public interface SnapshotFileHelper {

  /**
   * The extension is matched as a plain suffix of the last name element, and only regular files
   * qualify.
   */
  boolean isFile(Path path, String fileExtension);

  boolean isFile(Path path, String prefix, String fileExtension);

  boolean isDirectory(Path path);

  boolean isDirectory(Path path, String name);

  String getDirectoryName(Path path);

  String getFileName(Path path, String fileExtension);

  /**
   * The file-system implementation ends the result with "/", whatever the platform separator.
   */
  String getParent(Path path);

  byte[] readAllBytes(Path path) throws IOException;

  BufferedReader newBufferedReader(Path path) throws IOException;

  /**
   * Each line is trimmed before the prefix test, so indentation does not matter.
   */
  boolean containsLineWithElement(Path path, String element) throws IOException;

  <T> T getModel(Path path, Class<T> clazz) throws IOException;
}
