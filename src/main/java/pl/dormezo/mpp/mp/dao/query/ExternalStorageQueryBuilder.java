/*
 * Builds dialect-parsed SQL for the external storage table: deleting or reading rows by a list of
 * ids, and finding ids whose value matches a pattern regardless of case through the :searchValue
 * named parameter.
 */
package pl.dormezo.mpp.mp.dao.query;

import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalStorageQueryBuilder {

  private final MpHelper helper = new MpHelper();
  private DialectTemplate dialectTemplate;

  @Autowired
  public ExternalStorageQueryBuilder(DialectTemplate dialectTemplate) {
    this.dialectTemplate = dialectTemplate;
  }

  /**
   * The IN list is sized to the count given, so callers must bind exactly that many ids.
   */
  public String deleteByIdSqlStatement(int deletedEntriesCount) {
    return parse("delete from @externalstorage where id in(" + helper.createInListPattern(deletedEntriesCount) + ")");
  }

  public String findIdsByValueLikeSqlStatement() {
    return parse("select id from @externalstorage where lower(value) like lower(:searchValue)");
  }

  public String findIdsAndValuesSqlStatement(int entriesIdsCount) {
    return parse("select id, value from @externalstorage where id in(" + helper.createInListPattern(entriesIdsCount) + ")");
  }

  private String parse(String sql) {
    return dialectTemplate.parse(sql);
  }

}
