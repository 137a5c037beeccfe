// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

import java.util.Optional;

/** A node of a domain tree, addressed by a path of coll[code] tokens. */
public interface DomainObject {
  Integer getId();

  String getCode();

  String getName();

  String getDescription();

  String getPath();

  RegionCached getRegion();

  DomainAttribute getAttr(String code);

  DomainAttribute getDynamicAttribute(String code);

  Optional<DomainAttribute> getFromAllAttributes(String code);
}
