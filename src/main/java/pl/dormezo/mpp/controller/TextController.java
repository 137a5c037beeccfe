/*
 * Base for controllers that return text wrapped in a minimal HTML page: a subclass calls begin
 * before writing its body and one of the end methods afterwards, and together these produce the
 * opening html, body and pre tags and their closing ones.
 */
package pl.dormezo.mpp.controller;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

public abstract class TextController {

    private static final String PREFIX_BODY_TAGS = "<html><body><pre>";

    private static final String SUFFIX_BODY_TAGS = "</pre></body></html>";

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected PrintWriter begin(HttpServletResponse response) throws IOException {

        // The content type and charset must be set before getWriter is first called, or the writer
        // will not encode as UTF-8.
        response.setContentType(MediaType.TEXT_HTML_VALUE + "; charset=UTF-8");

        PrintWriter writer = response.getWriter();
        writer.write(PREFIX_BODY_TAGS);

        return writer;
    }

    protected void end(PrintWriter writer) {
        writer.write(SUFFIX_BODY_TAGS);
    }

    protected void end(HttpServletResponse response) throws IOException {
        response.getWriter().write(SUFFIX_BODY_TAGS);
    }
}
