/*
 * Checks a SystemUser built from SAML attributes before it is stored. First name, last name and
 * e-mail must be non-empty, and they are checked in that order so the first missing one is named
 * in the error. The e-mail must also not be found on another user record.
 */
package pl.dormezo.mpp.configuration.security.saml;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.security.ad.exception.NotUniqueEmailException;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.Messages;

@Component
@Conditional(SAMLCondition.class)
class SAMLSystemUserValidator {
    private final UserManagementService userManagementService;

    void validate(SystemUser systemUser) {
        String firstName = systemUser.getFirstName();
        // StringUtils.isEmpty rejects null as well, so an attribute absent from the assertion
        // fails here just like one sent empty.
        if (StringUtils.isEmpty(firstName)) {
            throw new SAMLAttributeNotFoundException(Messages.message(
                    "authentication.saml.error.attributeNotFound", "firstname"));
        }

        String surname = systemUser.getLastName();
        if (StringUtils.isEmpty(surname)) {
            throw new SAMLAttributeNotFoundException(Messages.message(
                    "authentication.saml.error.attributeNotFound", "surname"));
        }

        String mail = systemUser.getEmail();
        if (StringUtils.isEmpty(mail)) {
            throw new SAMLAttributeNotFoundException(Messages.message(
                    "authentication.saml.error.attributeNotFound", "mail"));
        }

        validateUniqueMail(systemUser);
    }

    private void validateUniqueMail(SystemUser systemUser) {
        SystemUser userByMail = userManagementService.getUserByEmail(systemUser.getEmail());
        // No user holds this address yet, so it passes; otherwise the found user's id is compared
        // with the id of the user being validated.
        if (Objects.isNull(userByMail)) {
            return;
        }

        if (userByMail.getId() != systemUser.getId()) {
            throw new NotUniqueEmailException(Messages.message("authentication.saml.error.notUniqueMail"));
        }
    }

    public SAMLSystemUserValidator(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }

}
