/*
 * Integration test that runs against the full Spring Boot context of the test profile and calls
 * AccessGateway.authenticate directly, without going through any screen. It checks the wrong and
 * right password for admin, the cooldown message that follows three failures, and that a role
 * carrying MPP_ACCESS lets a user in while a user with no role is refused. Users and roles are
 * made through the same management services the screens use, so the gateway sees them as stored
 * data. The security context is cleared after each test.
 */
package pl.dormezo.mpp.ui.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.hyperon.common.security.AuthResult;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.LoginEventService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.utils.Messages;

/**
 * Login through the gateway the login screen calls, its attempt limit, and rights of a role made on the
 * role and user screens' services.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class AccessGatewayTest {

    /**
     * Bean under test, configured with the default login limits.
     */
    @Autowired
    private AccessGateway gateway;
    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private UserDetailsService userDetailsService;
    @Autowired
    private LoginEventService loginEventService;
    @Autowired
    private UserManagementService users;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private SystemRightService rights;

    @AfterEach
    void logout() {
        // SecurityContextHolder keeps the authentication per thread by default, so without this a
        // login made in one test could still be seen by UserRoleChecker in the next test run on
        // that thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void adminLogsInOnlyWithTheRightPassword() {
        // A wrong password fails, and the details hold the incorrect-password message rather than
        // a generic error.
        AuthResult wrong = gateway.authenticate("admin", "not-admin");
        assertThat(wrong.isSuccess()).isFalse();
        assertThat(wrong.getDetails()).isEqualTo(Messages.message("authorization.incorrectPassword"));

        // The test data has an admin user whose password is admin, and a successful login makes it
        // the current user.
        assertThat(gateway.authenticate("admin", "admin").isSuccess()).isTrue();
        assertThat(UserRoleChecker.currentUser()).get().extracting(u -> u.getUsername()).isEqualTo("admin");
    }

    @Test
    void loginPastTheAttemptLimitWaitsForTheCooldown() {
        // mpp.login.attempts.limit and cooldown are unset: 3 attempts, 20 minutes
        for (int i = 0; i < 3; i++) {
            // Each of the first three failures still reports a wrong password and counts toward
            // the limit.
            assertThat(gateway.authenticate("gw-locked", "bad").getDetails()).isEqualTo(Messages.message("authorization.incorrectPassword"));
        }
        // The fourth attempt is refused with the cooldown message, filled with the limit 3 and the
        // 20 minutes from the defaults above.
        assertThat(gateway.authenticate("gw-locked", "bad").getDetails()).isEqualTo(Messages.message("authorization.login.attempt.cooldown", 3, 20));

        // A separate gateway with LoginConfiguration(1, 0): after one failed attempt, the right
        // password is still accepted, so with these values no wait applies.
        AccessGateway noCooldown = new AccessGateway(authenticationManager, userDetailsService, loginEventService, new LoginConfiguration(1, 0));
        assertThat(noCooldown.authenticate("admin", "bad").isSuccess()).isFalse();
        assertThat(noCooldown.authenticate("admin", "admin").isSuccess()).isTrue();
    }

    @Test
    void rightsOfTheUsersRolesDecideAccess() {
        SystemRole role = new SystemRole();
        role.setCode("GW_ACCESS_ROLE");
        rights.getRights().stream().filter(r -> r.getCode().equals(SystemRights.MPP_ACCESS.name())).forEach(role::addRight);
        roles.add(role);
        SystemUser withRole = newUser("gw-with-role");
        // The role is read back by code after it is stored, and the user gets that stored role
        // rather than the local object.
        withRole.addRole(roles.getRoleByCode("GW_ACCESS_ROLE"));
        users.add(withRole, true);
        users.add(newUser("gw-no-role"), true);
        // Confirms the role was saved with the user before any login relies on it.
        assertThat(users.getUserByLogin("gw-with-role").getRoles()).extracting(SystemRole::getCode).containsExactly("GW_ACCESS_ROLE");

        assertThat(gateway.authenticate("gw-with-role", "secret").isSuccess()).isTrue();
        // The role carries only MPP_ACCESS, so hasRight is true for it and false for
        // SYSCONFIG_USERS_W, and hasAnyRights is true because at least one listed right is held.
        assertThat(UserRoleChecker.hasRight(SystemRights.MPP_ACCESS)).isTrue();
        assertThat(UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_W)).isFalse();
        assertThat(UserRoleChecker.hasAnyRights(List.of(SystemRights.PAR_W, SystemRights.MPP_ACCESS))).isTrue();

        // The right password is not enough on its own: a user with no role is refused with the
        // unauthorized message.
        AuthResult noRole = gateway.authenticate("gw-no-role", "secret");
        assertThat(noRole.isSuccess()).isFalse();
        assertThat(noRole.getDetails()).isEqualTo(Messages.message("authorization.unauthorized"));
        // After the refused login the rights of the previous user are gone, so a failed attempt
        // does not leave the earlier session's rights active.
        assertThat(UserRoleChecker.hasRight(SystemRights.MPP_ACCESS)).isFalse();

        // the role screen unticks the user
        users.removeRoleFromUsers(List.of(users.getUserByLogin("gw-with-role")), roles.getRoleByCode("GW_ACCESS_ROLE"));
        // Removing the role through the users service leaves the user with no roles at all.
        assertThat(users.getUserByLogin("gw-with-role").getRoles()).isEmpty();
    }

    private static SystemUser newUser(String login) {
        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setPassword("secret");
        user.setFirstName("First");
        user.setLastName("Last");
        user.setEmail(login + "@example.com");
        return user;
    }
}
