/*
 * Fixed names and markers for the snapshot layout on disk. Each "@" entry is built from
 * HYPERON_DIR_MARKER, so changing the marker renames all of them.
 */
package pl.dormezo.mpp.snapshot.constants;

import java.io.File;

public enum SnapshotPath {
  HYPERON_DIR_MARKER("@"),
  COMMON_CONFIG("config.json"),
  PROFILE_CONFIG("profile.json"),
  /**
   * Enum constants initialise in declaration order, so HYPERON_DIR_MARKER must stay declared above
   * every entry that reads it.
   */
  PROFILES(HYPERON_DIR_MARKER.getPath() + "profiles"),
  PARAMS(HYPERON_DIR_MARKER.getPath() + "params"),
  GLOBAL(HYPERON_DIR_MARKER.getPath() + "global"),
  REGIONS(HYPERON_DIR_MARKER.getPath() + "regions"),
  VERSIONS(HYPERON_DIR_MARKER.getPath() + "versions"),
  PRIORITIES("priorities.json"),
  /**
   * Uses the platform File.separator, unlike SEPARATOR, which is always "/".
   */
  REGIONS_WITH_SEPARATOR(REGIONS.getPath() + File.separator),
  SEPARATOR("/"),
  DOT("."),
  DOMAIN_CONF(HYPERON_DIR_MARKER.getPath() + "conf"),
  DOMAIN_DEF(HYPERON_DIR_MARKER.getPath() + "def"),
  TAG_ACCESS(HYPERON_DIR_MARKER.getPath() + "access"),
  TAG_BASIC(HYPERON_DIR_MARKER.getPath() + "basic");

  private String path;

  SnapshotPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
