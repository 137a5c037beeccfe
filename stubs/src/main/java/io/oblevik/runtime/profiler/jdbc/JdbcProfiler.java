// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.profiler.jdbc;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;

public final class JdbcProfiler {
  private static final JdbcProfiler SINGLETON = new JdbcProfiler();
  private final Map<Integer, QueryStat> stats = new ConcurrentHashMap<>();

  public static JdbcProfiler getSingleton() {
    return SINGLETON;
  }

  public void record(String sql, long time) {
    stats.computeIfAbsent(sql.hashCode(), k -> new QueryStat(sql)).add(time);
  }

  public Map<Integer, QueryStat> getCurrentStats() {
    Map<Integer, QueryStat> copy = new HashMap<>();
    stats.forEach((k, v) -> copy.put(k, v.copy()));
    return copy;
  }

  public void printDiff(Logger log, Map<Integer, QueryStat> before, int top) {
    stats.entrySet().stream().map(e -> {
      QueryStat b = before.get(e.getKey());
      long cnt = e.getValue().getCount() - (b == null ? 0 : b.getCount());
      long tot = e.getValue().getTotal() - (b == null ? 0 : b.getTotal());
      return new Object[] {e.getValue().getSql(), cnt, tot};
    }).filter(r -> (long) r[1] > 0).sorted(Comparator.comparingLong(r -> -(long) r[2])).limit(top)
        .forEach(r -> log.info("sql count={} time={} ms: {}", r[1], r[2], r[0]));
  }

  public void clear() {
    stats.clear();
  }

  public void writeSummaryAsHtml(PrintWriter writer) {
    writer.println("<table><tr><th>count</th><th>total ms</th><th>sql</th></tr>");
    stats.values().stream().sorted(Comparator.comparingLong(q -> -q.getTotal())).forEach(q -> writer.println("<tr><td>" + q.getCount()
        + "</td><td>" + q.getTotal() + "</td><td>" + org.springframework.web.util.HtmlUtils.htmlEscape(q.getSql()) + "</td></tr>"));
    writer.println("</table>");
  }
}
