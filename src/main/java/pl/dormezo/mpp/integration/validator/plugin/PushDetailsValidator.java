/*
 * Spring Validator for OperationDto that reports every problem it finds instead of stopping at the
 * first. A missing value, though, skips that value's own field checks. Each rejection resolves its
 * message through MessageUtil at once and stores that text as the error code, under a field path
 * that may be nested. The profile check fetches all profile codes from DomainProfileService on
 * each validation.
 */
package pl.dormezo.mpp.integration.validator.plugin;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.integration.model.plugin.FunctionValue;
import pl.dormezo.mpp.integration.model.plugin.OperationDto;
import pl.dormezo.mpp.integration.util.MessageUtil;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;

/**
 * Checks one pushed operation: its type and kind, the function id of a DELETE, and the value of a
 * CREATE or UPDATE (code, function type, existing profile). Error codes are the resolved messages.
 */
public class PushDetailsValidator implements Validator {

    private static final String REQUIRED = "push.validation.field.required";

    private final DomainProfileService profileService;
    private final MessageUtil messageUtil;

    public PushDetailsValidator(DomainProfileService profileService, MessageUtil messageUtil) {
        this.profileService = profileService;
        this.messageUtil = messageUtil;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // Also accepts subclasses of OperationDto.
        return OperationDto.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        OperationDto operation = (OperationDto) target;
        if (operation.getType() == null) {
            reject(errors, "type", REQUIRED, "type");
        }
        // A missing op skips the id and value checks, because which of them is required depends on
        // the operation.
        if (operation.getOp() == null) {
            reject(errors, "op", REQUIRED, "op");
        } else if (operation.getOp() == OperationDto.Operation.DELETE) {
            // Ids of zero or less are rejected as missing.
            if (operation.getId() <= 0) {
                reject(errors, "id", REQUIRED, "id");
            }
        } else {
            validateValue(operation.getValue(), errors);
        }
    }

    private void validateValue(FunctionValue value, Errors errors) {
        if (value == null) {
            reject(errors, "value", REQUIRED, "value");
            return;
        }
        if (StringUtils.isBlank(value.getCode())) {
            reject(errors, "value.code", REQUIRED, "code");
        }
        if (value.getType() == null) {
            reject(errors, "value.type", REQUIRED, "type");
        }
        // A null profile passes. Only a named profile that is not among the known codes is
        // rejected, with that profile as the message argument.
        if (value.getProfile() != null && !profileService.getAllProfilesCodes().contains(value.getProfile())) {
            reject(errors, "value.profile", "push.validation.profile.not.exists", value.getProfile());
        }
    }

    /**
     * Field paths such as value.code are nested, so rejectValue resolves them through the target's
     * properties.
     */
    private void reject(Errors errors, String field, String key, Object arg) {
        errors.rejectValue(field, messageUtil.getDefaultMessage(key, arg));
    }
}
