// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.database;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.dao.util.ConnectionInterceptor;

import javax.sql.DataSource;

/** Reads the definitions from the studio database, borrowing connections through the interceptor. */
public class OblevikDbDataSource implements OblevikDataSource {
  private final DataSource dataSource;
  private final ConnectionInterceptor interceptor;
  private final DomainCacheDao domainCacheDao;

  public OblevikDbDataSource(DataSource dataSource, ConnectionInterceptor interceptor) {
    this.dataSource = dataSource;
    this.interceptor = interceptor;
    this.domainCacheDao = new DomainCacheDao(dataSource, interceptor);
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public ConnectionInterceptor getConnectionInterceptor() {
    return interceptor;
  }

  /** Tables are then read as schema.table. */
  public void setDbSchema(String dbSchema) {
    domainCacheDao.setSchema(dbSchema);
    io.oblevik.runtime.sql.DialectRegistry.getDialectTemplate().setSchema(dbSchema);
  }

  @Override
  public DomainCacheDao getDomainCacheJdbcDao() {
    return domainCacheDao;
  }
}
