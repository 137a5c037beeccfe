/*
 * Exposes the runtime's profilers as HTML pages under /profiler. They cover JDBC usage, engine
 * parameter and function statistics, HTTP request timings from RequestTraceFilter's profiler, and
 * the domainCache profiler. Each report has a matching clear endpoint that resets that profiler
 * and returns a redirect. The bare /profiler path returns the profiler-list view. ApiIgnore keeps
 * these endpoints out of the generated API documentation.
 */
package pl.dormezo.mpp.controller;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.hyperon.common.profiler.ProfilerManager;
import io.oblevik.runtime.profiler.CommonProfiler;
import io.oblevik.runtime.profiler.ProfilerHelper;
import io.oblevik.runtime.profiler.ProfilerStat;
import io.oblevik.runtime.profiler.engine.EngineProfiler;
import io.oblevik.runtime.profiler.jdbc.JdbcProfiler;
import pl.dormezo.mpp.web.RequestTraceFilter;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@Controller
@RequestMapping(value = "/profiler")
public class ProfilerController extends TextController {
    /**
     * View-name prefix that makes Spring MVC answer with a redirect instead of rendering a view;
     * the clear endpoints return it after resetting data.
     */
    private static final String REDIRECT = "redirect:";

    private static final String PROFILER_LIST = "profiler-list";

    @GetMapping(value = "/usage/jdbc", produces = MediaType.TEXT_HTML_VALUE)
    public void jdbcProfiler(HttpServletResponse response) throws IOException {
        begin(response);
        // Writes straight to response.getWriter() rather than the writer returned by begin, then
        // finishes with the response overload of end.
        JdbcProfiler.getSingleton().writeSummaryAsHtml(response.getWriter());
        end(response);
    }

    @GetMapping(value = "/usage/jdbc/clear")
    public String jdbcProfilerClear() {
        JdbcProfiler.getSingleton().clear();
        return REDIRECT;
    }

    @GetMapping(value = "/usage/engine/param", produces = MediaType.TEXT_HTML_VALUE)
    public void engineParamProfiler(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        // Invoke and load statistics are read separately and printed as two summaries, the invoke
        // times labelled brutto.
        List<ProfilerStat> invkStats = EngineProfiler.PARAMETER.getInvokeStats();
        List<ProfilerStat> loadStats = EngineProfiler.PARAMETER.getLoadStats();
        ProfilerHelper.writeSummary(writer, invkStats, "invoke statistics (brutto)");
        ProfilerHelper.writeSummary(writer, loadStats, "load statistics");
        end(response);
    }

    @GetMapping(value = "/usage/engine/param/clear")
    public String engineParamClear() {
        EngineProfiler profiler = EngineProfiler.PARAMETER;
        // Both the invoke and the load profiler are cleared, matching the two summaries on the
        // report page.
        profiler.getInvokeProfiler().clear();
        profiler.getLoadProfiler().clear();
        return REDIRECT;
    }

    @GetMapping(value = "/usage/engine/function", produces = MediaType.TEXT_HTML_VALUE)
    public void engineFunctionProfiler(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        List<ProfilerStat> invkStats = EngineProfiler.FUNCTION.getInvokeStats();
        List<ProfilerStat> loadStats = EngineProfiler.FUNCTION.getLoadStats();
        ProfilerHelper.writeSummary(writer, invkStats, "invoke statistics (brutto)");
        ProfilerHelper.writeSummary(writer, loadStats, "load statistics");
        end(response);
    }

    @GetMapping(value = "/usage/engine/function/clear")
    public String engineFunctionClear() {
        EngineProfiler profiler = EngineProfiler.FUNCTION;
        profiler.getInvokeProfiler().clear();
        profiler.getLoadProfiler().clear();
        return REDIRECT;
    }

    @GetMapping(value = "/usage/http", produces = MediaType.TEXT_HTML_VALUE)
    public void httpRequestProfiler(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        CommonProfiler profiler = RequestTraceFilter.getProfiler();
        List<ProfilerStat> stats = profiler.getStatistics();

        // Optional filter: a substring test on each stat key that ignores case, e.g. filter=API
        // keeps "/rest/api/x". Without it all statistics are shown and the count lines are
        // skipped.
        String filter = request.getParameter("filter");
        if (filter != null) {
            List<ProfilerStat> filtered = new ArrayList<ProfilerStat>();
            filter = filter.toLowerCase();
            for (ProfilerStat stat : stats) {
                // Keys of the HTTP profiler are cast to String, so a key of another type would
                // throw a ClassCastException.
                if (((String) stat.getKey()).toLowerCase().contains(filter)) {
                    filtered.add(stat);
                }
            }
            ProfilerHelper.writeln(writer, "   total keys: " + stats.size());
            ProfilerHelper.writeln(writer, "filtered keys: " + filtered.size());
            // Total and filtered counts are written before the summary, so the page shows how many
            // keys the filter dropped.
            stats = filtered;
        }
        ProfilerHelper.writeSummary(writer, stats, "http requests");
        end(response);
    }

    @GetMapping(value = "/usage/domain", produces = MediaType.TEXT_HTML_VALUE)
    public void domainProfiler(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        // The profiler is looked up by the name "domainCache", the same name domainClear resets.
        writer.append(ProfilerManager.print("domainCache"));
        end(response);
    }

    @GetMapping(value = "/usage/domain/clear")
    public String domainClear() {
        ProfilerManager.clear("domainCache");
        return REDIRECT;
    }

    @GetMapping()
    public String list(HttpServletResponse response) {
        // The content type is set before returning the view name, which the view resolver turns
        // into the profiler-list page.
        response.setContentType("text/html; charset=UTF-8");
        return PROFILER_LIST;
    }

}
