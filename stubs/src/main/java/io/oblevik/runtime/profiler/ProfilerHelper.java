// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.profiler;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.List;

public final class ProfilerHelper {
  private ProfilerHelper() {
  }

  public static void writeSummary(PrintWriter writer, List<ProfilerStat> stats, String title) {
    writeln(writer, title + " (" + stats.size() + "):");
    stats.stream().sorted(Comparator.comparing(ProfilerStat::getKey)).forEach(s -> writeln(writer, s.toString()));
  }

  public static void writeln(PrintWriter writer, String line) {
    writer.println(line);
  }
}
