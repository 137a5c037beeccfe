/*
 * Follows a password reset from token to new password against the running application. A user is
 * added and given a reset token, which must not resolve to a user before it is mailed.
 * PasswordTokenSender runs with a mocked MailSender and the shipped application URL, and the link
 * is cut out of the captured mail. The link must answer HTTP 200 over the real port. A second
 * Vaadin UI is then initialised by hand with a mocked request at that path, must show the
 * set-new-password view, and takes the new password. Afterwards the new password matches and the
 * token no longer finds the user.
 */
package pl.dormezo.mpp.ui.resetpassword;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.internal.UIID;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import java.net.URI;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIViewImpl;
import pl.dormezo.mpp.ui.UiTestSupport;

/**
 * A reset token, mailed by the token job with the shipped mpp.url, opens the set-new-password screen at the
 * mailed link, which sets a new password once.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class PasswordResetTest {

    @Autowired
    private UserManagementService users;
    @Autowired
    private SimpleMailMessage resetPasswordMailMessage;
    @Autowired
    private PasswordTokenConfiguration shippedConfiguration;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ApplicationContext ctx;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void mailedLinkOpensTheNewPasswordScreenOnce() {
        SystemUser user = new SystemUser();
        user.setLogin("reset-user");
        user.setPassword("old-secret");
        user.setEmail("reset-user@example.com");
        users.add(user, true);
        users.addOrUpdateResetPasswordToken("reset-user@example.com");
        String token = users.getPasswordTokenByEmail("reset-user@example.com").getToken();
        // Lookup by token returns null until the token has been mailed.
        assertThat(users.getUserByPasswordToken(token)).as("not mailed yet").isNull();

        MailSender mailSender = mock(MailSender.class);
        ArgumentCaptor<SimpleMailMessage> mails = ArgumentCaptor.forClass(SimpleMailMessage.class);
        // A sender is built here with the shipped URL and the flag set to true, instead of the
        // configured bean, so that the mock receives the mails.
        new PasswordTokenSender(users, mailSender, resetPasswordMailMessage,
                new PasswordTokenConfiguration(shippedConfiguration.getApplicationUrl(), true)).sendEmailsWithToken();
        // atLeastOnce allows the job to mail other users' tokens as well; the mails are then
        // filtered by their first recipient.
        verify(mailSender, atLeastOnce()).send(mails.capture());
        String text = mails.getAllValues().stream().filter(m -> m.getTo()[0].equals("reset-user@example.com"))
                .map(SimpleMailMessage::getText).collect(Collectors.joining());
        // The link is taken to run from the first "http" to the end of the text; with no "http"
        // present, indexOf returns -1 and substring throws.
        URI link = URI.create(text.substring(text.indexOf("http")));
        assertThat(link.getQuery()).isEqualTo("token=" + token);
        // Only the path and query are sent, so TestRestTemplate resolves them against the random
        // port rather than the host in the mailed URL.
        assertThat(rest.getForEntity(link.getRawPath() + "?" + link.getRawQuery(), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        // a new UI opened at the link, under the screens' servlet mapping /app/*
        UiTestSupport.openAndLogIn(ctx);
        // Clearing the current UI and setting UIID 2 makes the bean lookup give a UI distinct from
        // the one just opened.
        UI.setCurrent(null);
        CurrentInstance.set(UIID.class, new UIID(2));
        UIViewImpl ui = ctx.getBean(UIViewImpl.class);
        // The new UI joins the session of the one that logged in.
        ui.setSession(VaadinSession.getCurrent());
        UI.setCurrent(ui);
        VaadinRequest request = mock(VaadinRequest.class);
        assertThat(link.getPath()).startsWith("/app/");
        // Path info is the link path with the /app prefix cut off, and the token is stubbed
        // separately because the mocked request parses nothing.
        when(request.getPathInfo()).thenReturn(link.getPath().substring("/app".length()));
        when(request.getParameter("token")).thenReturn(token);
        // The UI id 2 passed here matches the UIID set above.
        ui.doInit(request, 2, null);
        assertThat(ui.getContent()).isInstanceOf(SetNewPasswordView.class);
        // Every password field on the screen gets the same new value.
        find(ui, PasswordField.class).forEach(f -> f.setValue("new-secret"));
        find(ui, Button.class).filter(b -> Messages.message("authentication.resetPassword.setPassword").equals(b.getCaption()))
                .findFirst().orElseThrow().click();

        SystemUser changed = users.getUserByLogin("reset-user");
        assertThat(users.isPasswordMatching("new-secret", changed)).isTrue();
        // Once used, the token must no longer lead to the user.
        assertThat(users.getUserByPasswordToken(token)).as("second use").isNull();
    }
}
