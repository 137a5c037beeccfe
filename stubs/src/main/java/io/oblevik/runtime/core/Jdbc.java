// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.sql.DialectRegistry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;

public final class Jdbc {
  private final DataSource ds;
  private final ConnectionInterceptor interceptor;

  public Jdbc(DataSource ds, ConnectionInterceptor interceptor) {
    this.ds = ds;
    this.interceptor = interceptor;
  }

  public List<Map<String, Object>> query(String sql, Object... params) {
    String parsed = DialectRegistry.getDialectTemplate().parse(sql);
    Connection c = null;
    try {
      c = interceptor.getConnection(ds);
      long t = System.currentTimeMillis();
      try (PreparedStatement ps = c.prepareStatement(parsed)) {
        for (int i = 0; i < params.length; i++) {
          ps.setObject(i + 1, params[i]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
          ResultSetMetaData md = rs.getMetaData();
          while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
              Object v = rs.getObject(i);
              row.put(md.getColumnLabel(i).toLowerCase(), v instanceof java.sql.Clob ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length()) : v);
            }
            rows.add(row);
          }
        }
        io.oblevik.runtime.profiler.jdbc.JdbcProfiler.getSingleton().record(parsed, System.currentTimeMillis() - t);
        return rows;
      }
    } catch (SQLException e) {
      throw new OblevikRuntimeException("query failed: " + parsed, e);
    } finally {
      if (c != null) {
        interceptor.releaseConnection(c);
      }
    }
  }
}
