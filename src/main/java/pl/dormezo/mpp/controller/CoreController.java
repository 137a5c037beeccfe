/*
 * Serves plain diagnostic pages under /profiler/core that dump the state of the runtime's caches
 * and run SHA-1 checks on parameters. Each handler gets its writer from begin and passes it back
 * to end, both inherited from TextController. The listings read the parameter, function and
 * version cache managers, the prepared-parameter cache of the parameter service's runtime
 * configuration, and the Rhino and Groovy compile caches. The invalidate and sha1repair endpoints
 * act on that state; the other endpoints only print it.
 */
package pl.dormezo.mpp.controller;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Function;
import io.oblevik.runtime.engine.core.prepared.CacheEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import io.oblevik.runtime.function.groovy.shell.CompiledGroovyFunction;
import io.oblevik.runtime.model.MpParameter;
import io.oblevik.runtime.utils.HprDate;
import io.oblevik.runtime.utils.HprString;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1ReportService;
import pl.dormezo.mpp.mp.service.job.digest.Sha1Report;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamServiceImpl;
import pl.dormezo.mpp.utils.IntervalFormatter;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@Controller
@RequestMapping("/profiler/core")
public class CoreController extends TextController {

    /**
     * The compiled-function id is right-aligned in a 10-character field, e.g. id 42 prints as "[
     * 42] -> ...".
     */
    private static final String FUNCTION_ENTRY_FORMAT = "[%10d] -> %s";

    /**
     * Turns the milliseconds since a parameter was loaded into the readable age shown by
     * formatPreparedParameter.
     */
    private final IntervalFormatter intervalFormatter = new IntervalFormatter();

    @Autowired
    private ParamCacheManager paramCacheManager;
    @Autowired
    private FunctionCacheManager functionCacheManager;
    @Autowired
    private VersionCacheManager versionCacheManager;
    @Autowired
    private ParamSha1ReportService paramSha1ReportService;
    @Autowired
    private ParamServiceImpl paramService;

    @GetMapping(value = "/pcm", produces = MediaType.TEXT_HTML_VALUE)
    public void pcm(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        List<ParameterGroup> groups = paramCacheManager.getCodeGroups();
        for (ParameterGroup group : groups) {
            // Each group prints through its own toString, followed by a blank line that separates
            // groups.
            writer.println(group.toString());
            writer.println();
        }
        end(writer);
    }

    @GetMapping(value = "/fcm", produces = MediaType.TEXT_HTML_VALUE)
    public void fcm(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        List<FunctionGroup> groups = functionCacheManager.getCodeGroups();
        for (FunctionGroup group : groups) {
            writer.println(group.toString());
            writer.println();
        }
        end(writer);
    }

    @GetMapping(value = "/vcm", produces = MediaType.TEXT_HTML_VALUE)
    public void vcm(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        List<VersionData> all = versionCacheManager.getAll();
        // Sorts by "regionCode:number" as text ignoring case, so numbers compare character by
        // character: "R1:10" comes before "R1:9".
        all.sort((o1, o2) -> sortkey(o1).compareToIgnoreCase(sortkey(o2)));
        for (VersionData v : all) {
            writer.println(v);
        }
        end(writer);
    }

    @GetMapping(value = "/ppcache", produces = MediaType.TEXT_HTML_VALUE)
    public void ppcache(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        PreparedParamCache ppCache = paramService.runtimeConfiguration().getParamCache();
        List<CacheEntry<PreparedParameter>> cache = ppCache.list();

        // The first pass finds the longest key so keys can be padded into one column; with keys
        // "a" and "abc" maxLen is 3 and "a" is aligned to width 3. An empty cache leaves it 0 and
        // nothing is printed below.
        int maxLen = 0;
        for (CacheEntry<PreparedParameter> entry : cache) {
            maxLen = Math.max(entry.getKey().length(), maxLen);
        }

        cache.sort((o1, o2) -> sortkey(o1).compareToIgnoreCase(sortkey(o2)));
        for (int i = 0; i < cache.size(); i++) {
            CacheEntry<PreparedParameter> entry = cache.get(i);
            // After sorting by key ignoring case, rows are numbered from 1 in a three-wide field,
            // e.g. "[  1]".
            writer.println(String.format("[%3d] %s", i + 1, format(entry, maxLen)));
        }
        end(writer);
    }

    @GetMapping(value = "/cfcache", produces = MediaType.TEXT_HTML_VALUE)
    public void cfcache(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        // Rhino entries are printed first and Groovy ones after a blank line; both come from
        // snapshots of the invokers' compile caches, keyed by implementation id.
        printRhinoCache(writer);
        writer.println();
        printGroovyCache(writer);
        end(writer);
    }

    private void printGroovyCache(PrintWriter writer) {
        Map<Integer, CompiledGroovyFunction> groovyCache = functionCacheManager.getGroovyFunctionInvoker().getCompileCacheSnapshot();
        writer.println("groovy compile cache:");
        for (Map.Entry<Integer, CompiledGroovyFunction> e : groovyCache.entrySet()) {
            Integer implId = e.getKey();
            CompiledGroovyFunction f = e.getValue();
            writer.println(String.format(FUNCTION_ENTRY_FORMAT, implId, format(f)));
        }
    }

    private void printRhinoCache(PrintWriter writer) {
        Map<Integer, Function> rhinoCache = functionCacheManager.getRhinoFunctionInvoker().getCompileCacheSnapshot();
        writer.println("rhino compile cache:");
        for (Map.Entry<Integer, Function> e : rhinoCache.entrySet()) {
            Integer implId = e.getKey();
            Function f = e.getValue();
            // Rhino functions have no formatter here, so their own toString is printed.
            writer.println(String.format(FUNCTION_ENTRY_FORMAT, implId, f.toString()));
        }
    }

    private String format(CompiledGroovyFunction f) {
        return "#" + f.getImplId() + ", fileName=" + f.getFileName() + ", compiled=" + f.getCompiled();
    }

    @GetMapping(value = "/ppcache/invalidate", produces = MediaType.TEXT_HTML_VALUE)
    public void ppcacheInvalidate(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        PreparedParamCache ppCache = paramService.runtimeConfiguration().getParamCache();
        // Drops the prepared parameters held in the cache; the confirmation is written only after
        // invalidate returns.
        ppCache.invalidate();
        writer.println("all in-memory indexes cleared.");
        end(writer);
    }

    @GetMapping(value = "/sha1check", produces = MediaType.TEXT_HTML_VALUE)
    public void sha1check(HttpServletResponse response) throws IOException {
        log.info("enter /core/sha1check");
        PrintWriter writer = begin(response);
        // This endpoint only verifies; sha1repair below calls repairSha1Values instead. In both,
        // the summary goes to the log and to the page.
        Sha1Report report = paramSha1ReportService.verifySha1Values();
        String summary = report.printSummary();
        log.info("Report: {}", summary);
        writer.println(summary);
        end(writer);
    }

    @GetMapping(value = "/sha1repair", produces = MediaType.TEXT_HTML_VALUE)
    public void sha1repair(HttpServletResponse response) throws IOException {
        log.info("enter /core/sha1repair");
        PrintWriter writer = begin(response);
        Sha1Report report = paramSha1ReportService.repairSha1Values();
        String summary = report.printSummary();
        log.info("Report: {}", summary);
        writer.println(summary);
        end(writer);
    }

    private String sortkey(VersionData v) {
        return v.getRegionCode() + ":" + v.getNumber();
    }

    private String sortkey(CacheEntry<?> e) {
        return e.getKey();
    }

    private String format(CacheEntry<PreparedParameter> entry, int maxLen) {
        String key = entry.getKey();
        PreparedParameter pp = entry.getValue();
        StringBuilder sb = new StringBuilder(256);
        sb.append(HprString.alignLeft(key, maxLen));
        sb.append("  -> ");
        formatPreparedParameter(sb, pp);
        return sb.toString();
    }

    private void formatPreparedParameter(StringBuilder sb, PreparedParameter pp) {
        // The cast requires the prepared parameter's metadata to be an MpParameter; any other type
        // ends the request with a ClassCastException.
        MpParameter p = (MpParameter) pp.getMetadata();
        sb.append('#').append(p.getId());
        sb.append(" lu=").append(HprDate.formatTimestamp(p.getLastUpdate()));
        sb.append(" rvid=").append(p.getRegionVersionId());
        sb.append(" levels=").append(p.getInputLevels()).append('/').append(p.getOutputLevels());
        // These flags read like "notnull in-mem" for a non-nullable parameter that is cacheable.
        sb.append(pp.isNullable() ? " nullable" : " notnull");
        sb.append(pp.isCacheable() ? " in-mem" : " no-mem");
        sb.append(" rows=").append(p.getEntriesCount());
        if (p.isDistinct()) {
            sb.append(", distinct");
        }
        if (p.isExternalSource()) {
            sb.append(", ext");
            // Shows "std" when the external source names no data source, giving ", ext, ds=std".
            sb.append(", ds=").append(p.getExternalDataSource() != null ? p.getExternalDataSource() : "std");
            if (p.getExternalInMemQuery() != null) {
                sb.append(" in-mem = [").append(p.getExternalInMemQuery()).append("]");
            }
            if (p.getExternalNonMemQuery() != null) {
                sb.append(" non-mem = [").append(p.getExternalNonMemQuery()).append("]");
            }
        }
        if (p.isAutoRefresh()) {
            sb.append(", refresh=").append(p.getAutoRefreshPeriod());
        }
        Date loadedAt = p.getLoadedAt();
        if (loadedAt != null) {
            // The age is now minus loadedAt, e.g. a parameter loaded 90000 ms ago passes 90000 to
            // the formatter.
            String agoStr = intervalFormatter.format(System.currentTimeMillis() - loadedAt.getTime());
            String atStr = HprDate.formatTimestamp(loadedAt);
            sb.append(String.format(" (loaded at %s, ~ %s)", atStr, agoStr));
        }
    }

}
