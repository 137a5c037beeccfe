// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.profiler.jdbc;

public class QueryStat {
  private final String sql;
  private long count;
  private long total;

  public QueryStat(String sql) {
    this.sql = sql;
  }

  synchronized void add(long time) {
    count++;
    total += time;
  }

  synchronized QueryStat copy() {
    QueryStat q = new QueryStat(sql);
    q.count = count;
    q.total = total;
    return q;
  }

  public String getSql() {
    return sql;
  }

  public long getCount() {
    return count;
  }

  public long getTotal() {
    return total;
  }
}
