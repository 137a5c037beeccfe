/*
 * Periodically mails reset-password links for tokens in status NEW and marks each token ACTIVE
 * once its mail has been sent. The constructor copies the URL and the send flag from
 * PasswordTokenConfiguration once. Each scheduled run loads the NEW tokens from
 * UserManagementService and builds each mail from a copy of the injected template message. It
 * sends the mail and only then persists the status change.
 */
package pl.dormezo.mpp.ui.resetpassword;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.ui.Messages;

@Service
@SuppressWarnings("WeakerAccess")
public class PasswordTokenSender {

    private static final Logger log = LoggerFactory.getLogger(PasswordTokenSender.class);

    private final UserManagementService userService;
    private final MailSender mailSender;
    private final SimpleMailMessage resetPasswordMailMessage;
    private String applicationUrl;
    private boolean sendResetPasswordTokens;

    @Autowired
    PasswordTokenSender(UserManagementService userService,
                        MailSender mailSender,
                        SimpleMailMessage resetPasswordMailMessage,
                        PasswordTokenConfiguration configuration) {
        this.userService = userService;
        this.mailSender = mailSender;
        this.resetPasswordMailMessage = resetPasswordMailMessage;
        this.applicationUrl = configuration.getApplicationUrl();
        sendResetPasswordTokens = configuration.isSendResetPasswordTokens();
    }

    /**
     * Spring runs this one second after startup, and each later run starts 30 seconds after the
     * previous one finishes.
     */
    @Scheduled(initialDelay = 1000L, fixedDelay = 30000L)
    public void sendEmailsWithToken() {
        // With sending disabled, the method returns before touching any token, so every token
        // stays NEW.
        if (!sendResetPasswordTokens)
            return;

        for (ResetPasswordToken token : userService.getPasswordTokensByStatus(ResetPasswordStatus.NEW)) {
            log.info("sending mail with token to: {}", token.getEmail());

            SimpleMailMessage mailMessage = createMailMessage(token);
            // A failed send is logged for that token and does not stop the loop. The token is then
            // neither marked ACTIVE nor persisted, so its status stays NEW.
            try {
                mailSender.send(mailMessage);
                setTokenAsActive(token);
            } catch (Exception e) {
                log.error("send email with token error: " + e.getMessage(), e);
            }
        }
    }

    private void setTokenAsActive(ResetPasswordToken token) {
        token.setStatus(ResetPasswordStatus.ACTIVE);
        userService.persistPasswordToken(token);
    }

    private SimpleMailMessage createMailMessage(ResetPasswordToken token) {
        // Copy the shared template, so setting the recipient and the text never changes the
        // injected message used for later mails.
        SimpleMailMessage mailMessage = new SimpleMailMessage(resetPasswordMailMessage);
        mailMessage.setTo(token.getEmail());

        // For applicationUrl "/mpp" and token "abc" this yields "/mpp/resetPassword?token=abc";
        // the token is appended as it is.
        String resetPasswordLink = applicationUrl + "/resetPassword?token=" + token.getToken();
        mailMessage.setText(Messages.message("authentication.resetPassword.clickLinkToResetPassword", resetPasswordLink));
        return mailMessage;
    }
}
