/*
 * Maps a SAML credential onto a SystemUser and stores it, either adding a new user or modifying an
 * existing one. Both create and update go through setUserFields. It overwrites status, login,
 * names and e-mail from assertion attributes and runs the validator. Only when the configured
 * roles origin is "saml" does it then replace the user's roles with those named in the assertion.
 * A validation or role-lookup failure throws before add or modify is reached, so nothing is stored
 * in that case.
 */
package pl.dormezo.mpp.configuration.security.saml;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.Messages;

@Component
@Conditional(SAMLCondition.class)
class SAMLSystemUserCreator {
    private static final Logger log = LoggerFactory.getLogger(SAMLSystemUserCreator.class);

    private final SAMLProperties samlProperties;
    private final SAMLSystemUserValidator systemUserValidator;
    private final UserManagementService userManagementService;
    private final SystemRoleManagementService roleManagementService;

    SystemUser create(SAMLCredential credential, String login) {
        log.info("Creating new user in Hyperon with login {}.", login);

        SystemUser systemUser = new SystemUser();
        setUserFields(systemUser, credential, login);
        // Runs only after setUserFields returned without throwing, so the stored user has passed
        // validation and, when roles come from SAML, every role code resolved.
        userManagementService.add(systemUser, false);

        return systemUser;
    }

    SystemUser update(SystemUser systemUser, SAMLCredential credential, String login) {
        log.debug("Updating systemUser {}. SAML login {}.", systemUser.getLogin(), login);

        // The passed object is changed in place before validation, so on a failure the caller's
        // instance may already hold the new field values even though modify is never called.
        setUserFields(systemUser, credential, login);
        userManagementService.modify(systemUser);

        return systemUser;
    }

    private void setUserFields(SystemUser systemUser, SAMLCredential credential, String login) {
        systemUser.setStatus(UserStatus.EXTERNAL);
        systemUser.setLogin(login);
        systemUser.setFirstName(SAMLAttributeUtils.getAttribute(credential, "firstname"));
        systemUser.setLastName(SAMLAttributeUtils.getAttribute(credential, "surname"));
        systemUser.setEmail(SAMLAttributeUtils.getAttribute(credential, "mail"));
        // Validation runs before roles are touched, so a rejected assertion leaves the object's
        // roles as they were.
        systemUserValidator.validate(systemUser);

        // The match ignores case; any other value, including null, keeps whatever roles the user
        // already has.
        if ("saml".equalsIgnoreCase(samlProperties.getRolesOrigin())) {
            setRoles(systemUser, credential);
        }
    }

    private void setRoles(SystemUser systemUser, SAMLCredential credential) {
        log.debug("Clearing all roles for systemUser {}.", systemUser.getLogin());
        // Roles are cleared before the attribute is read, so an assertion without roles leaves the
        // user with none rather than keeping the old ones.
        systemUser.getRoles().clear();

        String[] samlRoles = SAMLAttributeUtils.getAttributeArray(credential, "roles");
        if (ArrayUtils.isEmpty(samlRoles)) {
            log.debug("No roles sent with SAML assertion response for systemUser {}.", systemUser.getLogin());
            return;
        }
        for (String samlRole : samlRoles) {
            setRole(systemUser, samlRole);
        }

    }

    private void setRole(SystemUser systemUser, String samlRole) {
        log.debug("Trying to set role {} for systemUser {}.", samlRole, systemUser.getLogin());
        SystemRole systemRole = roleManagementService.getRoleByCode(samlRole);
        if (Objects.isNull(systemRole)) {
            log.error("Role {} not found in Hyperon.", samlRole);
            // Roles added before this one stay on the in-memory object, but the exception aborts
            // create or update before the user is saved.
            throw new SAMLHyperonRoleNotFound(Messages.message("authentication.saml.error.roleNotFound"));
        }

        log.debug("Role {} found in Hyperon, setting for systemUser {}.", samlRole, systemUser.getLogin());
        systemUser.addRole(systemRole);
    }

    public SAMLSystemUserCreator(SAMLProperties samlProperties, SAMLSystemUserValidator systemUserValidator,
            UserManagementService userManagementService, SystemRoleManagementService roleManagementService) {
        this.samlProperties = samlProperties;
        this.systemUserValidator = systemUserValidator;
        this.userManagementService = userManagementService;
        this.roleManagementService = roleManagementService;
    }

}
