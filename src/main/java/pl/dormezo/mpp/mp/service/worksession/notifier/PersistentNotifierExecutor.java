package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import pl.dormezo.mpp.mp.helper.url.Credentials;
import pl.dormezo.mpp.mp.helper.url.UrlHelper;
import pl.dormezo.mpp.mp.service.actions.AbstractPersistentExecutor;
import pl.dormezo.mpp.mp.service.actions.BasicActionDto;

/**
 * Posts the session operation log of a notification action as JSON to its URL (basic authentication from the
 * URL's user info) until the URL accepts it.
 */
@Component
public class PersistentNotifierExecutor extends AbstractPersistentExecutor<PublishNotificationData> {

    private static final Logger log = LoggerFactory.getLogger(PersistentNotifierExecutor.class);

    private final PublishNotifierProvider notifierProvider;
    private final RestTemplate restTemplate = new RestTemplate();

    public PersistentNotifierExecutor(PublishNotifierProvider notifierProvider) {
        this.notifierProvider = notifierProvider;
    }

    @Override
    public Collection<String> getActionCodes() {
        return List.of(PublishNotificationSender.ACTION_CODE);
    }

    @Override
    public Class<PublishNotificationData> getInputClass() {
        return PublishNotificationData.class;
    }

    @Override
    public boolean execute(BasicActionDto<PublishNotificationData> action) {
        String urlWoPwd = action.getInput().getUrlWithoutPassword();
        String url = notifierProvider.getUrlWithPassword(urlWoPwd);
        if (url == null) {
            log.warn("URL '{}' is no longer configured, notification dropped", urlWoPwd);
            return true;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            Credentials credentials = UrlHelper.getUserInfo(url);
            if (credentials != null) {
                headers.setBasicAuth(credentials.getUsername(), StringUtils.defaultString(credentials.getPassword()));
            }
            restTemplate.postForEntity(UrlHelper.removeUserInfo(url),
                    new HttpEntity<>(action.getInput().getOperationLog(), headers), String.class);
            log.debug("Notification of session publication sent to '{}'", urlWoPwd);
            return true;
        } catch (Exception e) {
            log.warn("Sending notification of session publication to '{}' failed: {}", urlWoPwd, e.getMessage());
            return false;
        }
    }

    @Override
    public void onFailure(BasicActionDto<PublishNotificationData> action) {
        log.error("Notification of session publication could not be delivered to '{}'", action.getInput().getUrlWithoutPassword());
    }
}
