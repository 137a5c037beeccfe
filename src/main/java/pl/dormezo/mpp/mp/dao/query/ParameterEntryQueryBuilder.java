/*
 * Produces SQL and JPQL text for parameter entries, which hold up to eight level values each. Most
 * methods return a fixed dialect-parsed statement; the search methods also register named values
 * on the passed binder, so the caller must run the returned text with that same binder. The three
 * search variants share a join of entries to non-archived parameters and add a work session
 * filter, an optional name pattern and an OR group over all levels. The order-by text is built
 * once in the constructor and used by the JPA query.
 */
package pl.dormezo.mpp.mp.dao.query;

import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryOrder;
import pl.dormezo.mpp.mp.dao.util.binder.JdbcBinder;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

@Component
public class ParameterEntryQueryBuilder {

  private final ParameterEntrySearchCriteriaQueryBuilder criteriaQueryBuilder;
  private final MatrixFilterQueryBuilder matrixFilterQueryBuilder;
  private final DialectTemplate dialectTemplate;
  private final MpHelper helper = new MpHelper();
  private String order;

  @Autowired
  public ParameterEntryQueryBuilder(ParameterEntrySearchCriteriaQueryBuilder criteriaQueryBuilder, MatrixFilterQueryBuilder matrixFilterQueryBuilder, DialectTemplate dialectTemplate) {
    this.criteriaQueryBuilder = criteriaQueryBuilder;
    this.matrixFilterQueryBuilder = matrixFilterQueryBuilder;
    this.dialectTemplate = dialectTemplate;
    createParameterEntryOrder();
  }

  private void createParameterEntryOrder() {
    // Sorts by the first four levels, then SHA1 code, then id, so entries equal on all of those
    // still come back in a fixed order.
    this.order = new ParameterEntryOrder.ParameterEntryOrderBuilder().byLevel(1).byLevel(2).byLevel(3).byLevel(4).bySHA1Code().byId().build().toString();
  }

  /**
   * Eleven positional values in column order: id, level1 to level8, parameter id, then SHA1 code.
   */
  public String insertJdbcStatement() {
    return parse("insert into @parameterentry " + "(ID, " + "LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, " + "PARAMETER_ID, SHA1CODE) " + "values (?,?,?,?,?,?,?,?,?,?,?)");
  }

  public String findLevelsByPeidJdbcStatement() {
    return parse("select LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8 " + "from @parameterentry " + "where ID = ?");
  }

  public String deleteByEntryIdJdbcStatement(int entriesNumber) {
    return parse("delete from @parameterentry where id in(" + helper.createInListPattern(entriesNumber) + ")");
  }

  public String findEntryWithFilterJdbcStatement(ParameterEntrySearchCriteria searchCriteria, JdbcBinder binder) {
    // pid is bound here; the criteria builder may bind further values on the same binder while
    // adding its filter text.
    binder.set("pid", searchCriteria.getPid());
    return parse("SELECT ID, " + "LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, " + "SHA1CODE, PARAMETER_ID " + "from @parameterentry " + "where PARAMETER_ID = :pid " + criteriaQueryBuilder.applyFilter(searchCriteria, null, binder));
  }

  public String findHistoricEntriesJdbcStatement(final String searchValue, String parameterName, Integer workSessionId, Collection<String> externalRefs, JdbcBinder binder) {
    // Only this base join passes through parse; the clauses appended below carry no @ or $
    // markers.
    StringBuilder sb = new StringBuilder(getInitialJoinQuery());
    // Historic view: non-head parameters from any work session other than the given one.
    sb.append("and par.head = 0 and par.worksessionid <> :workSessionId ");
    binder.set("workSessionId", workSessionId);
    if (parameterName != null) {
      sb.append(addParameterNameClause(parameterName, binder));
    }
    // The parentheses keep the OR group inside the preceding ANDs; without them one matching level
    // would match rows from archived or filtered-out parameters.
    sb.append("and(").append(getAllLevelsMatch(searchValue, externalRefs, binder)).append(")");
    return sb.toString();
  }

  public String findCurrentViewEntriesJdbcStatement(final String searchValue, String parameterName, Integer workSessionId, Collection<String> externalRefs, JdbcBinder binder) {
    StringBuilder sb = new StringBuilder(getInitialJoinQuery());
    // Without a work session only head parameters count; with one, that session's parameters count
    // as well.
    if (workSessionId == null) {
      sb.append("and par.head = 1 ");
    } else {
      sb.append("and (par.head = 1 or par.worksessionid = :workSessionId) ");
    }
    binder.set("workSessionId", workSessionId);
    if (parameterName != null) {
      sb.append(addParameterNameClause(parameterName, binder));
    }
    sb.append("and(").append(getAllLevelsMatch(searchValue, externalRefs, binder)).append(")");
    return sb.toString();
  }

  /**
   * No head or work session filter, so every non-archived parameter is searched.
   */
  public String findAllEntriesJdbcStatement(final String searchValue, String parameterName, Collection<String> externalRefs, JdbcBinder binder) {
    StringBuilder sb = new StringBuilder(getInitialJoinQuery());
    if (parameterName != null) {
      sb.append(addParameterNameClause(parameterName, binder));
    }
    sb.append("and(").append(getAllLevelsMatch(searchValue, externalRefs, binder)).append(")");
    return sb.toString();
  }

  private String getInitialJoinQuery() {
    return parse("SELECT pe.id, " + "pe.level1, pe.level2, pe.level3, pe.level4, pe.level5, pe.level6, pe.level7, pe.level8, " + "par.id as parameter_id " + "from @Parameterentry pe " + "inner join @parameter par on par.id = pe.parameter_id " + "where par.archive = 0 ");
  }

  private String addParameterNameClause(final String parameterName, JdbcBinder binder) {
    binder.setLike("parameterName", parameterName);
    return "and par.name like :parameterName ";
  }

  private String getAllLevelsMatch(final String searchValue, Collection<String> externalRefs, JdbcBinder binder) {
    StringBuilder sb = new StringBuilder(getAllLevelsLike(searchValue, binder));
    appendExternalReferencesMatch(sb, externalRefs, binder);
    return sb.toString();
  }

  // Matches entries having any level equal to one of the external references,
  // or the highest level like one of them.
  private void appendExternalReferencesMatch(StringBuilder sb, Collection<String> externalRefs, JdbcBinder binder) {
    // With no references nothing is bound or appended, leaving only the like group.
    if (externalRefs.isEmpty()) {
      return;
    }
    binder.set("externalRefs", externalRefs);
    // One collection binding reused by all eight IN tests.
    for (int level = 1; level <= 8; level++) {
      sb.append(" or pe.level").append(level).append(" in (:externalRefs)");
    }
    int refNo = 0;
    // Each reference gets its own numbered name because like takes one pattern: refs [a, b] add
    // two level8 clauses bound as higherLevelExternalRef0 and higherLevelExternalRef1.
    for (String externalRef : externalRefs) {
      String parameterName = "higherLevelExternalRef" + (refNo++);
      binder.setLike(parameterName, externalRef);
      sb.append(" or pe.level").append(8).append(" like :").append(parameterName);
    }
  }

  private String getAllLevelsLike(final String searchValue, JdbcBinder binder) {
    // The single searchValue binding serves all eight comparisons, each lower-cased on both sides
    // for a case-insensitive match.
    binder.setLike("searchValue", searchValue);
    return "lower(pe.level1) like lower(:searchValue) or lower(pe.level2) like " + "lower(:searchValue) or " + "lower(pe.level3) like lower(:searchValue) or lower(pe.level4) like " + "lower(:searchValue) or " + "lower(pe.level5) like lower(:searchValue) or lower(pe.level6) like " + "lower(:searchValue) or " + "lower(pe.level7) like lower(:searchValue) or lower(pe.level8) like " + "lower(:searchValue)";
  }

  public String findLevelsByPidJdbcStatement(ParameterEntryOrder order) {
    // One positional value, the parameter id; the passed order's text follows it directly.
    return parse("select ID, LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, " + "SHA1CODE, PARAMETER_ID " +
        "from @parameterentry " + "where PARAMETER_ID = ?" + order);
  }

  public String findParameterEntryByPidAndFilterOrderByFirst4LevelsAndSHA1CodeJpaStatement(int paramId, JpaBinder binder, MatrixFilter filter) {
    StringBuilder sb = new StringBuilder();
    sb.append("select pe from ParameterEntry pe where pe.parameter.id = :pid");
    binder.set("pid", paramId);
    // A null filter leaves only the pid condition; otherwise the matrix filter adds conditions on
    // alias pe, in like mode when the filter asks for it.
    if (filter!= null) {
      sb.append(matrixFilterQueryBuilder.applyFilter(filter, "pe", binder, filter.isLikeSearch()));
    }
    // The constructor-built order is appended whatever the filter.
    sb.append(order);
    return parse(sb.toString());
  }

  private String parse(String sql) {
    return dialectTemplate.parse(sql);
  }

}
