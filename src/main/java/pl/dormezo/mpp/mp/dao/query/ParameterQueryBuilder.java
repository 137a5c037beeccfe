/*
 * Supplies the dialect-parsed update that sets a parameter's LASTUPDATE and clears its DIGEST;
 * callers bind the timestamp first, then the parameter id.
 */
package pl.dormezo.mpp.mp.dao.query;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import org.springframework.stereotype.Component;

@Component
public class ParameterQueryBuilder {

  private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

  public String updateLastUpdateAndNullifySha1JdbcStatement() {
    return dialect.parse("update @PARAMETER set LASTUPDATE = ?, " +
        "DIGEST = NULL where ID = ?");
  }
}
