package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.helper.url.UrlHelper;

/**
 * Reads the comma-separated URLs of mpp.session.notify.onPublish.urlsWithPassword
 * (e.g. https://user:password@host/path) and keys them by the URL without its password.
 */
@Component
public class PublishNotifierProvider {

    private static final Logger log = LoggerFactory.getLogger(PublishNotifierProvider.class);

    private final Map<String, String> urls = new LinkedHashMap<>();

    public PublishNotifierProvider(@Value("${mpp.session.notify.onPublish.urlsWithPassword:}") String urlsWithPassword) {
        for (String url : urlsWithPassword.split(",")) {
            if (url.isBlank()) {
                continue;
            }
            try {
                urls.put(UrlHelper.removePassword(url.trim()), url.trim());
            } catch (Exception e) {
                log.warn("Incorrect URL in property 'mpp.session.notify.onPublish.urlsWithPassword' skipped: {}", e.getMessage());
            }
        }
    }

    public Set<String> getUrls() {
        return urls.keySet();
    }

    /** The configured URL (with user and password) for a URL without password, or null when no longer configured. */
    public String getUrlWithPassword(String urlWithoutPassword) {
        return urls.get(urlWithoutPassword);
    }
}
