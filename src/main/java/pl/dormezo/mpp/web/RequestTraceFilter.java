/*
 * Servlet filter that times each HTTP request, adds the duration per request URI to a shared
 * CommonProfiler and, when trace is enabled on the http_profiler logger, logs the full URL with a
 * marker once the time passes one of two thresholds. Non-HTTP requests pass through without
 * timing. After every HTTP request it logs an error if a session is still bound. Thresholds are
 * set from init parameters in init, and getProfiler exposes the profiler to other code.
 */
package pl.dormezo.mpp.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.profiler.CommonProfiler;
import pl.dormezo.mpp.mp.manager.SessionManager;

public class RequestTraceFilter implements Filter {

    private final static Logger LOG = LoggerFactory.getLogger("http_profiler");
    private final static Logger STD_LOGGER = LoggerFactory.getLogger(RequestTraceFilter.class);
    /**
     * Static, so every instance of this filter records into the same profiler.
     */
    private static CommonProfiler profiler = new CommonProfiler();


    /**
     * Default thresholds in milliseconds, replaced in init by positive init parameters.
     */
    private int limit1 = 1000;
    private int limit2 = 5000;


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        if (request instanceof HttpServletRequest) {

            trace((HttpServletRequest) request, response, chain);
        }
        else {
            chain.doFilter(request, response);
        }

    }

    private void trace(HttpServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        long startTime = System.currentTimeMillis();
        String uri = req.getRequestURI();
        String fullUrl = req.getRequestURL().toString();
        // The finally block records the time and checks the session even when the chain throws.
        try {
            chain.doFilter(req, response);
        }
        finally {
            long time = System.currentTimeMillis() - startTime;
            profiler.addTime(uri, time);
            if (LOG.isTraceEnabled()) {
                String suffix = "";
                // The larger limit is checked first: with defaults, 6000 ms gives "(above 5000
                // ms)", 2000 ms gives "(above 1000 ms)" and 800 ms an empty suffix.
                if (time > limit2) {
                    suffix = "(above " + limit2 + " ms)";
                }
                else if (time > limit1) {
                    suffix = "(above " + limit1 + " ms)";
                }
                LOG.trace("[{}], time={}, {}", fullUrl, time, suffix);
            }
            // a session still bound after the request was not released by its handler
            if (SessionManager.isBound()) {
                STD_LOGGER.error("!!!! Session {} was bound at the end of request !!!!", SessionManager.current());
            }
        }
    }

    @Override
    public void init(FilterConfig conf) {

        // A missing, non-numeric, zero or negative parameter keeps the default, since toInt maps
        // null and unparsable text to 0.
        int limit1Value = toInt(conf.getInitParameter("limit1"));
        if (limit1Value > 0) {
            limit1 = limit1Value;
        }

        int limit2Value = toInt(conf.getInitParameter("limit2"));
        if (limit2Value > 0) {
            limit2 = limit2Value;
        }

    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void destroy() {

    }


    public static CommonProfiler getProfiler() {
        return profiler;
    }
}
