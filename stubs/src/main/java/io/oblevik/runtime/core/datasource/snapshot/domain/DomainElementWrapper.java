// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.util.List;

/** The info file of a domain element. */
public class DomainElementWrapper {
  private String name;
  private String description;
  private List<String> tags;

  public DomainElementWrapper(String name, String description, List<String> tags) {
    this.name = name;
    this.description = description;
    this.tags = tags;
  }

  public String getName() {
    return name;
  }
}
