package pl.dormezo.mpp.ui.resetpassword;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * A reset token, mailed by the token job (U3), sets a new password once (U4).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class PasswordResetTest {

    @Autowired
    private UserManagementService users;
    @Autowired
    private SimpleMailMessage resetPasswordMailMessage;

    @AfterEach
    void leaveUi() {
        UI.setCurrent(null);
    }

    @Test
    void resetTokenSetsANewPasswordOnce() {
        SystemUser user = new SystemUser();
        user.setLogin("reset-user");
        user.setPassword("old-secret");
        user.setEmail("reset-user@example.com");
        users.add(user, true);
        users.addOrUpdateResetPasswordToken("reset-user@example.com");
        String token = users.getPasswordTokenByEmail("reset-user@example.com").getToken();
        assertThat(users.getUserByPasswordToken(token)).as("not mailed yet").isNull();

        MailSender mailSender = mock(MailSender.class);
        ArgumentCaptor<SimpleMailMessage> mails = ArgumentCaptor.forClass(SimpleMailMessage.class);
        new PasswordTokenSender(users, mailSender, resetPasswordMailMessage,
                new PasswordTokenConfiguration("http://studio", true)).sendEmailsWithToken();
        verify(mailSender, atLeastOnce()).send(mails.capture());
        assertThat(mails.getAllValues()).filteredOn(m -> m.getTo()[0].equals("reset-user@example.com"))
                .singleElement().extracting(SimpleMailMessage::getText).asString()
                .endsWith("http://studio/resetPassword?token=" + token);

        // the new-password screen, opened with the mailed token
        UI.setCurrent(new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        });
        SetNewPasswordPresenter presenter = new SetNewPasswordPresenter();
        ReflectionTestUtils.setField(presenter, "userService", users);
        ReflectionTestUtils.setField(presenter, "user", users.getUserByPasswordToken(token));
        presenter.setNewPassword("new-secret", "new-secret");

        SystemUser changed = users.getUserByLogin("reset-user");
        assertThat(users.isPasswordMatching("new-secret", changed)).isTrue();
        assertThat(users.getUserByPasswordToken(token)).as("second use").isNull();
    }
}
