/*
 * Holds a button's caption, icon and URL action, filled one key-value pair at a time through
 * resolve, which hands each pair to a replaceable inner PropertyResolver. The keys caption and
 * icon set those fields, and every other key goes to a UrlAction created on first use, so the
 * action exists once any such key is tried, even one it rejects. validate gathers the
 * caption-or-icon check, the missing-action check and the action's own messages into one result.
 * The action getters throw PropertyNotSetException while no action exists, so reading them before
 * any action key has been resolved fails.
 */
package pl.dormezo.mpp.ui.extension.component.button;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.PropertyNotSetException;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.url.UrlAction;
import pl.dormezo.mpp.ui.extension.component.url.UrlActionContextValueProvider;
import pl.dormezo.mpp.ui.extension.component.url.UrlResponseAction;

/**
 * Base class for button details like caption,icon,extra details and action section
 */
@EqualsAndHashCode(exclude = "propertyResolver")
@Slf4j
public class ExtensionButtonDetails implements ExtensionComponentDetails {
    @Getter
    private String caption;
    @Getter
    private Icon icon;
    private UrlAction action;

    /**
     * Package-private and not final so a subclass in this package can replace it with its own
     * resolver; equals and hashCode leave it out.
     */
    PropertyResolver propertyResolver = new PropertyResolver();

    /**
     * this method resolves property and returns true if given property has been resolved by this ExtensionComponentDetails
     * @param property button property
     * @param value property value
     * @return true if the property has been resolved
     */
    public boolean resolve(String property, String value) {
        // A null property or value is never resolved and gives false.
        return propertyResolver.resolve(property, value);
    }

    /**
     * returns ValidationResult that contains error messages when details are invalid
     * and ok result in other case
     * @return validation result of these details
     */
    public ValidationResult validate() {
        Collection<String> errorMessages = new ArrayList<>();
        // Either one is enough; StringUtils.isEmpty treats both null and "" as missing, while a
        // caption of only spaces counts as present.
        if (StringUtils.isEmpty(caption) && Objects.isNull(icon)) {
            errorMessages.add("button caption or icon must be specified");
        }

        if (Objects.isNull(action)) {
            errorMessages.add("button action section must be specified");
        } else {
            // The action is validated only when present, and its messages are copied in, so one
            // result lists the button's and the action's problems together.
            ValidationResult actionValidationResult = action.validate();
            if (!actionValidationResult.isOk()) {
                errorMessages.addAll(actionValidationResult.getMessages());
            }
        }

        // The result is ok only when no check added a message.
        return errorMessages.isEmpty() ?
                ValidationResult.createOkResult() :
                ValidationResult.createErrorResult().withMessages(errorMessages);
    }

    public HttpMethod getUrlActionHttpMethod() {
        assertExistingAction();
        return action.getMethod();
    }

    public boolean isRedirectAction() {
        assertExistingAction();
        return action.isRedirect();
    }

    public UrlResponseAction getUrlResponseAction() {
        assertExistingAction();
        return action.getResponseAction();
    }

    public String getActionUrl() {
        assertExistingAction();
        return action.getUrl();
    }

    /**
     * Shared guard for every accessor that reads the action section.
     */
    private void assertExistingAction() {
        if (Objects.isNull(action)) {
            throw new PropertyNotSetException("action section must be specified in properties!");
        }
    }

    /**
     * The URL is filled in from values supplied by the given provider rather than returned as
     * written.
     */
    public String getParsedActionUrl(UrlActionContextValueProvider valueProvider) {
        assertExistingAction();
        return action.getParsedUrl(valueProvider);
    }

    public class PropertyResolver {
        protected static final String CAPTION = "caption";
        protected static final String ICON = "icon";

        public boolean resolve(String property, String value) {
            if (Objects.isNull(value) || Objects.isNull(property)) {
                return false;
            }
            switch (property) {
                case CAPTION: return setCaption(value);
                case ICON: return setIcon(value);
                // Anything that is not caption or icon is treated as an action key, so this switch
                // never returns false by itself for a non-null pair.
                default: return setActionProperty(property, value);
            }
        }

        private boolean setCaption(String caption) {
            ExtensionButtonDetails.this.caption = caption;
            return true;
        }

        private boolean setIcon(String icon) {
            try {
                // Unlike the business role, the icon value is not upper-cased first; a value with
                // no matching Icon is logged, reported as unresolved and leaves the earlier icon
                // unchanged.
                ExtensionButtonDetails.this.icon = Icon.valueOf(icon);
                return true;
            } catch (IllegalArgumentException e) {
                log.error("could not convert:{} to Hyperon Icon", icon, e);
                return false;
            }
        }

        private boolean setActionProperty(String actionProperty, String value) {
            // The action is created lazily here, which is what makes the action checks in validate
            // and the accessors pass once any action key has been seen.
            if (Objects.isNull(action)) {
                action = new UrlAction();
            }
            return action.resolveProperty(actionProperty, value);
        }
    }
}
