// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource;

/** Where the engine reads its definitions from. */
public interface OblevikDataSource {

  DomainCacheDao getDomainCacheJdbcDao();
}
