// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.model.DomainObject;

/** Domain elements by profile and path ("coll[code]/coll[code]/"). */
public interface DomainCache {

  DomainObject getDomain(String profile, String path);
}
