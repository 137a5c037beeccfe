package pl.dormezo.mpp.integration.util;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.utils.Messages;

/**
 * Resolves the API messages from the core message bundle.
 */
@Component
public class MessageUtil {

    public String getDefaultMessage(String key, Object... args) {
        return Messages.message(key, args);
    }
}
