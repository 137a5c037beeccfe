/*
 * Describes an HTTP call configured from string properties: a method with its URL, a redirect
 * flag, and what to do with the response. resolveProperty strips an optional action prefix and
 * dispatches on the remaining name. Any name that is neither response nor redirect is taken as an
 * HTTP method, with the value as its URL. validate lists every missing part, and getParsedUrl
 * fills URL placeholders through UrlParser.
 */
package pl.dormezo.mpp.ui.extension.component.url;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

import pl.dormezo.mpp.ui.extension.PropertyUtils;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

@Getter
@EqualsAndHashCode
@Slf4j
public class UrlAction {

    public static final String RESPONSE_PROPERTY = "response";
    public static final String REDIRECT_PROPERTY = "redirect";
    public static final String ACTION_PREFIX = "action";

    @Setter
    private HttpMethod method;
    @Setter
    private String url;
    private boolean redirect;
    private UrlResponseAction responseAction;

    /**
     * Returns whether the property was accepted. A rejected name leaves the state unchanged.
     */
    public boolean resolveProperty(String property, String value) {

        if (Objects.isNull(property) || Objects.isNull(value))
            return false;

        String propertyWithoutActionPrefix = removeActionPrefix(property);

        if (RESPONSE_PROPERTY.equals(propertyWithoutActionPrefix)) {
            return setResponseAction(value);
        }
        else if (REDIRECT_PROPERTY.equals(propertyWithoutActionPrefix)) {
            return setRedirect(value);
        }
        else {
            return resolveActionProperty(propertyWithoutActionPrefix, value);
        }
    }

    private boolean setResponseAction(String responseAction) {
        try {
            // Case-insensitive, so parse maps to PARSE. A value matching no constant is logged and
            // returns false.
            setResponseAction(UrlResponseAction.valueOf(responseAction.toUpperCase()));
            return true;
        } catch (IllegalArgumentException e) {
            log.error("could not convert:{} to response action:{}", responseAction, UrlResponseAction.values(), e);
            return false;
        }
    }

    private boolean setRedirect(String redirect) {
        // BooleanUtils reads true, yes and on in any case as true and anything else as false, so
        // this setting never fails.
        this.redirect = BooleanUtils.toBoolean(redirect);
        return true;
    }

    private void setResponseAction(UrlResponseAction responseAction) {
        this.responseAction = responseAction;
    }

    private boolean resolveActionProperty(String property, String value) {

        // For example, property get with value /items/{id} sets GET and that URL. A later method
        // property replaces both.
        HttpMethod httpMethod = HttpMethod.resolve(property.toUpperCase());

        if (httpMethod == null) {
            return false;
        }

        setMethod(httpMethod);
        setUrl(value);
        return true;
    }

    protected String removeActionPrefix(String property) {
        return PropertyUtils.removePrefix(property, PropertyUtils.addPropertySeparator(ACTION_PREFIX));
    }

    public String getParsedUrl(UrlActionContextValueProvider valueProvider) {
        return UrlParser.parse(getUrl(), valueProvider);
    }

    public ValidationResult validate() {

        List<String> errorMessages = new ArrayList<>();

        if (Objects.isNull(method))
            errorMessages.add("http method must be specified");
        if (StringUtils.isEmpty(url))
            errorMessages.add("action url must be specified");
        if (Objects.isNull(responseAction))
            errorMessages.add("response action must be specified");

        // The error result carries all collected messages at once.
        return errorMessages.isEmpty() ?
            ValidationResult.createOkResult() :
            ValidationResult.createErrorResult().withMessages(errorMessages);
    }

}
