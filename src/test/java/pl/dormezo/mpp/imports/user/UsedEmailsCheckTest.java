/*
 * Builds UsedEmailsCheck from three stored users, two of them without an e-mail, and then passes
 * candidates to process. A different login with a taken e-mail yields null. The user who owns that
 * e-mail, and a user with no e-mail, come back as the same object.
 */
package pl.dormezo.mpp.imports.user;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

/**
 * The users import checks e-mails even when several stored users (system, admin) have none.
 */
class UsedEmailsCheckTest {

    @Test
    void refusesOnlyAnEmailOfAnotherUser() {
        // The two stored users with null e-mails must not count as a shared empty address, or the
        // user without an e-mail below would be refused.
        UsedEmailsCheck check = new UsedEmailsCheck(List.of(user("system", null), user("admin", null), user("anna", "anna@example.com")));

        assertThat(check.process(user("bob", "anna@example.com"))).isNull();
        SystemUser anna = user("anna", "anna@example.com");
        assertThat(check.process(anna)).isSameAs(anna);
        SystemUser noEmail = user("carl", null);
        assertThat(check.process(noEmail)).isSameAs(noEmail);
    }

    private static SystemUser user(String login, String email) {
        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setEmail(email);
        return user;
    }
}
