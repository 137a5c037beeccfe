package pl.dormezo.mpp.util.ui;

import pl.dormezo.mpp.ui.Messages;

/**
 * Captions of grid columns.
 */
public final class CaptionGenerator {

    private CaptionGenerator() {
        throw new UnsupportedOperationException();
    }

    /**
     * The message of the key in upper case.
     */
    public static String generateCaptionWithUpperCase(String messageKey) {
        return Messages.message(messageKey).toUpperCase();
    }
}
