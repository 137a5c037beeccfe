/*
 * Strips HTML down to the tags and attributes allowed by jsoup's basic safelist, returning null
 * for null input and disabling pretty-printing so whitespace is left as it was.
 */
package pl.dormezo.mpp.util.ui.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class HtmlUtils {

    private HtmlUtils() {
        throw new UnsupportedOperationException();
    }

    public static String sanitizeUntrustedTags(String htmlToSanitize) {
        if (htmlToSanitize == null) {
            return null;
        }
        return Jsoup.clean(htmlToSanitize,
                "",
                Safelist.basic(),
                new Document.OutputSettings().prettyPrint(false));
    }

}
