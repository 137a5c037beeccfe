package pl.dormezo.mpp.ui.resetpassword;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.SimpleMailMessage;

import pl.dormezo.mpp.ui.Messages;

/**
 * The template of the mail that carries a password-reset link; PasswordTokenSender copies it for each token.
 */
@Configuration
public class ResetPasswordMailConfiguration {

    @Bean
    SimpleMailMessage resetPasswordMailMessage(@Value("${mpp.mail.from}") String from) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        message.setSubject(Messages.message("authentication.resetPassword"));
        return message;
    }
}
