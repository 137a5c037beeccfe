// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.dao.util;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.DataSource;

public interface ConnectionInterceptor {
  Connection getConnection(DataSource dataSource) throws SQLException;

  void releaseConnection(Connection connection);
}
