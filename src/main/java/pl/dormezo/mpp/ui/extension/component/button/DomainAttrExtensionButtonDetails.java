/*
 * Extends the base button details with two required values, a business role parsed into a
 * TypeNature constant and a profile code, both set through an inner resolver that the constructor
 * installs in place of the base one. That resolver first offers each key-value pair to the base
 * resolver and checks its own two keys only when the base one declines. Validation runs the base
 * checks and then adds one message for each of the two values that is still null.
 */
package pl.dormezo.mpp.ui.extension.component.button;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

@Slf4j
@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainAttrExtensionButtonDetails extends ExtensionButtonDetails {
    private TypeNature businessRole;
    private String profileCode;

    /**
     * The base field initializer has already stored a plain PropertyResolver by the time this
     * runs, so this assignment swaps it for the inner resolver bound to this object, which is what
     * lets resolve write businessRole and profileCode.
     */
    public DomainAttrExtensionButtonDetails() {
        this.propertyResolver = new DomainAttrPropertyResolver();
    }

    @Override
    public ValidationResult validate() {
        ValidationResult validationResult = super.validate();
        if (Objects.isNull(businessRole)) {
            validationResult = addBusinessRoleErrorMessage(validationResult);
        }
        if (Objects.isNull(profileCode)) {
            validationResult = addProfileErrorMessage(validationResult);
        }
        return validationResult;
    }

    private ValidationResult addProfileErrorMessage(ValidationResult validationResult) {
        return addErrorMessage(validationResult, "profile must be specified");
    }

    private ValidationResult addBusinessRoleErrorMessage(ValidationResult validationResult) {
        return addErrorMessage(validationResult, "business role must be specified");
    }

    /**
     * When the result so far is ok, a new error result is started with the message; otherwise the
     * message goes onto the existing error result, so base errors come first, then the business
     * role message, then the profile message.
     */
    private ValidationResult addErrorMessage(ValidationResult validationResult, String errorMessage) {
        return validationResult.isOk() ?
                ValidationResult.createErrorResult().withMessage(errorMessage) :
                validationResult.withMessage(errorMessage);
    }

    public class DomainAttrPropertyResolver extends PropertyResolver {
        private static final String BUSINESS_ROLE = "business.role";
        private static final String PROFILE = "profile";

        @Override
        public boolean resolve(String property, String value) {
            if (Objects.isNull(value) || Objects.isNull(property)) {
                return false;
            }
            // The base resolver sends every key other than caption and icon to the action section,
            // so an action object is created even for business.role and profile before they reach
            // the switch below.
            if (super.resolve(property, value)) {
                return true;
            }
            switch (property) {
                case BUSINESS_ROLE: return setBusinessRole(value);
                case PROFILE: return setProfileCode(value);
                default: return false;
            }
        }

        private boolean setBusinessRole(String value) {
            try {
                // The value is upper-cased before lookup, so lower or mixed case input matches the
                // constant of the same upper-case name; an unknown name is logged with the allowed
                // values, reported as unresolved, and leaves any earlier role in place.
                businessRole = TypeNature.valueOf(StringUtils.upperCase(value));
                return true;
            } catch (IllegalArgumentException e) {
                log.error("could not convert:{} to one of value:{}", value, TypeNature.values(), e);
                return false;
            }
        }

        private boolean setProfileCode(String code) {
            // Any non-null string is accepted, including an empty one, which then passes the null
            // check in validate.
            profileCode = code;
            return true;
        }
    }
}
