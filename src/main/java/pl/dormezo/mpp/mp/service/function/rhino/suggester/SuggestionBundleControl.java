/*
 * Resource-bundle control that reads suggestion descriptions from .yml files and turns each one
 * into HTML through a FreeMarker template. The YAML maps keys to nested maps. One special entry
 * supplies shared section headings, and every other entry is converted into SuggestionContent and
 * rendered. Rendering falls back to YAML text and then to toString, and a failure during
 * conversion yields a "!key!" placeholder, so one bad entry does not drop the rest.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.utils.resources.TypedResourceBundle;

/**
 * Obsługa formatu plików z podpowiedziami.
 */
public class SuggestionBundleControl extends TypedResourceBundle.TypedControl<String> {
    private static final Logger log = LoggerFactory.getLogger(SuggestionBundleControl.class);

    private static final String HEADING_KEY = "suggester.suggestion.headings";
    /**
     * Only the "yml" extension is looked up.
     */
    private static final List<String> FORMATS = Collections.singletonList("yml");
    /**
     * Initial capacity in characters of the writer that collects each rendered entry.
     */
    private static final int SUGGESTION_READ_BUFFER_SIZE = 5000;

    private Template template;
    /**
     * mapper turns parsed maps into beans; yamlMapper parses the stream and writes the YAML
     * fallback.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    SuggestionBundleControl(Template template) {
        super(FORMATS);
        this.template = template;
    }

    protected Map<String, String> readMap(BufferedInputStream inputStream) throws IOException {
        Map<String, Map> props = yamlMapper.readValue(inputStream, new TypeReference<Map<String, Map>>() {
        });
        // The headings are converted outside the per-entry try, so a headings entry Jackson cannot
        // convert makes the whole read fail.
        Map headingsMap = props.get(HEADING_KEY);
        SuggestionContent.Headings headings = mapper.convertValue(headingsMap, SuggestionContent.Headings.class);
        // Sized for every entry except the headings one.
        Map<String, String> result = new HashMap<>(props.size() - 1);
        for (Map.Entry<String, Map> e : props.entrySet()) {
            if (!HEADING_KEY.equals(e.getKey())) {
                String key = e.getKey();
                try {
                    String htmlContent = convertToContent(key, e.getValue(), headings);
                    result.put(key, htmlContent);
                } catch (Exception ex) {
                    log.error("Error while converting content of suggestion to HTML for suggestion key " + key, ex);
                    result.put(key, "!" + key + "!");
                }
            }
        }
        return result;
    }

    private String convertToContent(String key, Map e, SuggestionContent.Headings headings) {
        // Conversion exceptions are not caught here and reach readMap's handler.
        SuggestionContent.Suggestion suggestion = mapper.convertValue(e, SuggestionContent.Suggestion.class);
        SuggestionContent content = new SuggestionContent(suggestion, headings);
        StringWriter writer = new StringWriter(SUGGESTION_READ_BUFFER_SIZE);
        try {
            template.process(content, writer);
            return writer.toString();
        } catch (TemplateException | IOException te) {
            log.error("Error filling suggestion HTML template for key {}, suggestion content will be presented as YAML", key, te);
            try {
                // Second fallback: the suggestion serialised back to YAML text.
                return yamlMapper.writeValueAsString(suggestion);
            } catch (JsonProcessingException e1) {
                log.error("Error converting suggestion content to YAML for key {}, suggestion content will be presented as raw text", key, e1);
                return suggestion.toString();
            }
        }
    }
}
