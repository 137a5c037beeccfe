/*
 * Holds two settings that Spring injects from properties: the application base URL and a flag that
 * switches reset-password token mailing on or off.
 */
package pl.dormezo.mpp.ui.resetpassword;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("WeakerAccess")
public class PasswordTokenConfiguration {

    private final String applicationUrl;
    private final boolean sendResetPasswordTokens;

    /**
     * The send flag defaults to false when its property is absent, so mailing stays off unless
     * enabled; mpp.url has no default.
     */
    PasswordTokenConfiguration(@Value("${mpp.url}") String applicationUrl,
                               @Value("${mpp.authentication.sendResetPasswordTokens:false}") boolean sendResetPasswordTokens) {
        this.applicationUrl = applicationUrl;
        this.sendResetPasswordTokens = sendResetPasswordTokens;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    public boolean isSendResetPasswordTokens() {
        return sendResetPasswordTokens;
    }
}
