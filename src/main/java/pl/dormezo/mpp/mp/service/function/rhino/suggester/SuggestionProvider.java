/*
 * Loads and serves suggestion descriptions from static state shared by the whole application.
 * initialize must run before suggestionMessage: it loads a FreeMarker template, the YAML bundle
 * rendered through SuggestionBundleControl, and a properties bundle used as fallback. Lookups try
 * the YAML bundle first and only then the properties bundle.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.Reader;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.utils.resources.AbstractTypedResourceBundle;
import pl.dormezo.hyperon.common.utils.resources.ResourceUtils;
import pl.dormezo.hyperon.common.utils.resources.TypedSingleResourceBundle;

/**
 * Klasa dostarczająca opisy funkcji. Źródłem są pliki YAML oraz, zapasowo, pliki properties.
 */
class SuggestionProvider {

    private static final Logger log = LoggerFactory.getLogger(SuggestionProvider.class);

    /**
     * Both fields stay null until initialize runs, and every later initialize call replaces them.
     */
    private static AbstractTypedResourceBundle<String> bundle;
    private static ResourceBundle fallbackBundle;

    private SuggestionProvider() {
        // Throws so that the class cannot be instantiated even through reflection.
        throw new UnsupportedOperationException();
    }

    static void initialize(String templateResource, String suggestionsResource, String suggestionsDeprecatedResource) {
        log.debug("Fetching suggestion template");
        Template template = getSuggestionTemplate(templateResource);
        if (template == null) {
            log.warn("Suggestion template not available, ignoring suggestions defined in YAML format");
            // Without a template, an empty bundle stands in, so every lookup goes to the fallback
            // bundle.
            bundle = (AbstractTypedResourceBundle) new TypedSingleResourceBundle();
        } else {
            log.debug("Fetching suggestions defined in YAML resource bundle");
            bundle = AbstractTypedResourceBundle.getTypedBundle(suggestionsResource,
                    new SuggestionBundleControl(template));
        }
        log.debug("Fetching suggestions defined in property resource bundle");
        // ResourceBundle.getBundle throws MissingResourceException if the properties bundle cannot
        // be found.
        fallbackBundle = ResourceBundle.getBundle(suggestionsDeprecatedResource);
    }

    private static Template getSuggestionTemplate(String templateResource) {
        try (Reader reader = ResourceUtils.getBufferedReader(templateResource)) {
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
            // The template is parsed from the whole reader here, so closing the reader afterwards
            // is fine.
            return new Template(null, reader, configuration);
        } catch (IOException ioe) {
            log.error("Error reading suggestions template", ioe);
            // Null tells initialize to skip the YAML bundle.
            return null;
        }
    }

    /**
     * A key missing from both bundles makes ResourceBundle.getString throw
     * MissingResourceException.
     */
    static String suggestionMessage(String key) {
        if (bundle.keySet().contains(key)) {
            return bundle.getString(key);
        }
        return fallbackBundle.getString(key);
    }

}
