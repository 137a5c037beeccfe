// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

/** Files that an element directory of a domain snapshot may hold. */
public enum DomainSupportedFiles {
  INFO("info.toml"),
  ATTRIBUTES("attributes.toml"),
  REFERENCE("reference.txt");

  private final String fileName;

  DomainSupportedFiles(String fileName) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }
}
