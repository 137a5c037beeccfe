// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialectTemplate {
  private static final Pattern TABLE = Pattern.compile("(?<![\\w@'])@([A-Za-z_]\\w*)");
  private static final Pattern COLUMN = Pattern.compile("\\$([A-Za-z_]\\w*)");
  private final OblevikDialect dialect;
  private String schema;

  public DialectTemplate(OblevikDialect dialect) {
    this.dialect = dialect;
  }

  public OblevikDialect getDialect() {
    return dialect;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public String parse(String sql) {
    Matcher m = TABLE.matcher(sql);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String t = dialect.table(m.group(1).toLowerCase());
      m.appendReplacement(sb, Matcher.quoteReplacement(schema == null || schema.isBlank() ? t : schema + "." + t));
    }
    m.appendTail(sb);
    m = COLUMN.matcher(sb.toString());
    sb = new StringBuilder();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(dialect.column(m.group(1))));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public String getOracleHint(String hint) {
    return "";
  }

  public String selectFromSequence(String sequence) {
    return dialect.selectFromSequence(sequence);
  }

  public String getString(ResultSet rs, String col) throws SQLException {
    return rs.getString(col);
  }

  public String getStringIntern(ResultSet rs, String col) throws SQLException {
    String s = rs.getString(col);
    return s == null ? null : s.intern();
  }

  public boolean getBoolean(ResultSet rs, String col) throws SQLException {
    return rs.getBoolean(col);
  }

  public int getInt(ResultSet rs, String col) throws SQLException {
    return rs.getInt(col);
  }

  public Date getDate(ResultSet rs, String col) throws SQLException {
    java.sql.Date d = rs.getDate(col);
    return d == null ? null : new Date(d.getTime());
  }

  public Date getTimestamp(ResultSet rs, String col) throws SQLException {
    java.sql.Timestamp t = rs.getTimestamp(col);
    return t == null ? null : new Date(t.getTime());
  }

  public <E extends Enum<E>> E getEnum(ResultSet rs, String col, Class<E> type) throws SQLException {
    String s = rs.getString(col);
    return s == null ? null : Enum.valueOf(type, s.trim());
  }
}
