/*
 * Holds the single URL action behind an extension label, built up from property/value pairs and
 * then validated before use. Properties starting with the action prefix go through the inner
 * resolver, which creates the action on first use and after each accepted property pins the
 * response to parsing and turns redirect off. The URI, method and per-status getters all read that
 * action, so it must exist before they are called; validate reports the case where it is null.
 * Equality depends only on the action.
 */
package pl.dormezo.mpp.ui.extension.component.label;

import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.url.UrlAction;
import pl.dormezo.mpp.ui.extension.component.url.UrlActionContextValueProvider;
import pl.dormezo.mpp.ui.extension.component.url.UrlResponseAction;

@EqualsAndHashCode(of = "action")
public class ExtensionLabelDetails implements ExtensionComponentDetails {

    @Getter
    private LabelUrlAction action;

    /**
     * Inner and non-static, so it writes straight into this object's action field.
     */
    private PropertyResolver propertyResolver = new PropertyResolver();

    @Override
    public ValidationResult validate() {
        if (Objects.isNull(action))
            return ValidationResult.createErrorResult().withMessage("label action cannot be null");
        else
            return action.validate();
    }

    @Override
    public boolean resolve(String property, String value) {
        return propertyResolver.resolve(property, value);
    }

    public String getParsedUri(UrlActionContextValueProvider contextValueProvider) {
        return action.getParsedUrl(contextValueProvider);
    }

    public HttpMethod getActionMethod() {
        return action.getMethod();
    }

    public Optional<UrlLabelResponseDetails> getResponseDetails(String status) {
        return action.getResponseDetails(status);
    }

    public class PropertyResolver {

        public boolean resolve(String property, String value) {

            if (Objects.isNull(value) || Objects.isNull(property))
                return false;

            // Names outside the action prefix are refused with false, so the caller knows the
            // property was not consumed.
            if (StringUtils.startsWith(property, UrlAction.ACTION_PREFIX))
                return setActionProperty(property, value);

            else
                return false;
        }

        private boolean setActionProperty(String actionProperty, String value) {

            if (Objects.isNull(action))
                action = new LabelUrlAction();

            // The pinning is redone after every accepted property, so a later response or redirect
            // value is overridden at once. A property the action rejects leaves the action
            // unpinned and returns false.
            if (action.resolveProperty(actionProperty, value)) {

                // label can only parse response
                action.resolveProperty(UrlAction.RESPONSE_PROPERTY, UrlResponseAction.PARSE.toString());

                // label can't redirect
                action.resolveProperty(UrlAction.REDIRECT_PROPERTY, Boolean.FALSE.toString());

                return true;
            }
            return false;

        }
    }
}
