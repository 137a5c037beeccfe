/*
 * Runs URL actions: browser redirects through the Vaadin UI bound to the calling thread, and HTTP
 * exchanges through a new RestTemplate per call. The exchange methods are marked async and wrap
 * the response in a Future. Only GET is performed; any other method throws.
 */
package pl.dormezo.mpp.ui.extension.component.url;

import com.vaadin.ui.UI;

import java.net.URI;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.NotImplementedException;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Service executing Vaadin Page redirects and HTTP exchanges
 */
@Component
@Slf4j
public class UrlActionExecutor {

    public void redirect(URI uri) {
        // UI.getCurrent is thread-bound, so this works only on a thread with a current Vaadin UI.
        // Otherwise it logs the URI and throws.
        UI currentUI = UI.getCurrent();
        if (currentUI != null) {
            redirect(uri, currentUI);
        }
        else {
            log.error("cannot redirect to url:{}, because vaadin UI is detached", uri);
            throw new IllegalStateException("Vaadin UI cannot be detached");
        }
    }

    private void redirect(URI uri, UI currentUI) {
        currentUI.getPage().setLocation(uri);
    }

    @Async
    public Future<ResponseEntity<String>> exchange(URI uri, HttpMethod method) {
        // When called through the Spring proxy, this runs on an async executor, and failures such
        // as HTTP errors reach the caller when the Future is read.
        return new AsyncResult<>(exchangeData(uri, method, String.class));
    }

    @Async
    public <T> Future<ResponseEntity<T>> exchange(URI uri, HttpMethod method, Class<T> clazz) {
        return new AsyncResult<>(exchangeData(uri, method, clazz));
    }

    private <T> ResponseEntity<T> exchangeData(URI uri, HttpMethod method, Class<T> clazz) {
        log.debug("using url:{} and method:{}", uri, method);

        RestTemplate template = new RestTemplate();

        // A null method also falls into the not-implemented branch.
        if (HttpMethod.GET == method)
            return template.getForEntity(uri, clazz);
        else
            throw new NotImplementedException();
    }
}
