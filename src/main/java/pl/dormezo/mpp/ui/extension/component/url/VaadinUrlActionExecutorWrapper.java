/*
 * Adapts UrlActionExecutor for Vaadin screens by turning failures into error notifications and log
 * entries instead of exceptions. redirect sends the browser to a given URL. exchangeAndPrintOutput
 * parses a button's action URL against the context and starts the asynchronous exchange. Only when
 * the button's response action is PRINT does it open a dialog and hand it the pending Future.
 * Other response actions start the call without reading its result.
 */
package pl.dormezo.mpp.ui.extension.component.url;

import com.vaadin.ui.Notification;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.extension.component.button.ExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.util.ActionResponseDialogBox;

@Component
@Slf4j
public class VaadinUrlActionExecutorWrapper {

    private final UrlActionExecutor actionExecutor;

    @Autowired
    public VaadinUrlActionExecutorWrapper(UrlActionExecutor actionExecutor) {
        this.actionExecutor = actionExecutor;
    }

    /**
     * Bad URL syntax fails in new URI and shows the malformed-URL message. A detached UI or any
     * other failure shows the generic error message.
     */
    public void redirect(String url) {
        try {
            log.debug("redirecting to:{}", url);
            actionExecutor.redirect(new URI(url));
        }
        catch (URISyntaxException | MalformedActionUrlException e) {
            Notification.show(Messages.message("extension.url.malformed.exception"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        }
        catch (Exception e) {
            Notification.show(Messages.message("extension.url.error"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        }
    }

    public void exchangeAndPrintOutput(ExtensionButtonDetails buttonDetails,
                                       UrlActionContextValueProvider contextValueProvider) {
        try {
            // Placeholder errors from parsing are not URISyntaxException, so missing values or
            // unclosed braces end in the generic error notification.
            Future<ResponseEntity<String>> actionResponse = exchange(buttonDetails, contextValueProvider);

            if (UrlResponseAction.PRINT == buttonDetails.getUrlResponseAction()) {
                ActionResponseDialogBox responseDialogBox = new ActionResponseDialogBox();
                responseDialogBox.open();
                // The dialog receives the Future itself, not its value, so this thread does not
                // wait here for the response.
                responseDialogBox.showResponse(actionResponse);
            }
        }
        catch (URISyntaxException e) {
            Notification.show(Messages.message("extension.url.malformed.exception"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        }
        catch (Exception e) {
            Notification.show(Messages.message("extension.url.error"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        }
    }

    private Future<ResponseEntity<String>> exchange(ExtensionButtonDetails buttonDetails,
                                                    UrlActionContextValueProvider contextValueProvider) throws URISyntaxException {

        URI exchangeUri = createParsedURI(buttonDetails, contextValueProvider);
        log.debug("exchanging to uri:{}", exchangeUri);
        return actionExecutor.exchange(exchangeUri, buttonDetails.getUrlActionHttpMethod());
    }

    private URI createParsedURI(ExtensionButtonDetails buttonDetails,
                                UrlActionContextValueProvider contextValueProvider) throws URISyntaxException {
        // The button's URL is parsed against the context before URI construction, so placeholders
        // are already replaced.
        return new URI(buttonDetails.getParsedActionUrl(contextValueProvider));
    }

}
