/*
 * Builds JPQL strings that select the current domain elements of a collection, meaning head rows
 * plus the rows of one work session. One per-region clause is appended for each entry of the map
 * given at construction. The caller binds collectionId, workSessionId and, for the parent variant,
 * parentId. It must also bind key{i} and val{i} in the map's iteration order, since the numbering
 * comes from that order.
 */
package pl.dormezo.mpp.dao.query;

import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.IntStream;

public class DomainElementsQueryBuilder {

  /**
   * Keeps only non-archived rows that have a region version and are either the shared head or this
   * work session's own non-head copy.
   */
  private static final String SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID = "select de from DomainElement de " +
      "where de.collection.id=:collectionId and de.regionVersion is not null " +
      "and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false))";
  /**
   * Maps each region code to a version number; the entry count sets how many key/val placeholders
   * the query holds.
   */
  private final Map<String, Integer> regionCodeAndExcludedVersion;

  public DomainElementsQueryBuilder(final Map<String, Integer> regionCodeAndExcludedVersion) {
    this.regionCodeAndExcludedVersion = regionCodeAndExcludedVersion;
  }

  public String buildSelectQueryCurrentDomainElementsByCollectionId() {
    return buildQuery(SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID + " and ");
  }

  /**
   * The prefix must end in " and " so the region clause joins as a further condition. With an
   * empty map, "( 1 = 0 )" makes the whole query return nothing.
   */
  private String buildQuery(String s) {
    final StringBuilder statement = new StringBuilder(s);
    final String criteriaForRegionAndActiveVersionExclusion = buildExcludeVersionForRegion(regionCodeAndExcludedVersion);
    statement.append(criteriaForRegionAndActiveVersionExclusion);
    return statement.toString();
  }

  public String buildSelectQueryCurrentDomainElementsByCollectionIdAndParentId() {
    return buildQuery(SELECT_CURRENT_DOMAIN_ELEMENTS_BY_COLLECTION_ID + " and de.parent.id =:parentId and ");
  }

  /**
   * Builds one clause per map entry, with placeholders numbered from 0. For two entries: "( (…code
   * = :key0 and …number <> :val0) or (…:key1…:val1) )". Callers must bind key{i} and val{i} in the
   * same iteration order. An empty map yields "( 1 = 0 )", which matches no rows.
   */
  private String buildExcludeVersionForRegion(Map<String, Integer> regionCodeAndExcludedVersion) {
    final StringJoiner stringJoiner = new StringJoiner(" or ", "( ", " )");
    stringJoiner.setEmptyValue("( 1 = 0 )");
    IntStream.range(0, regionCodeAndExcludedVersion.size()).forEach(index -> {
      final String regionAndVersionCriteria = "(de.regionVersion.region.code = :key" + index + " and "
          + "de.regionVersion.number <> :val" + index + ")";
      stringJoiner.add(regionAndVersionCriteria);
    });
    return stringJoiner.toString();
  }
}
