/*
 * Looks up UI texts statically in four resource bundles; every lookup turns a missing key into the
 * key wrapped in exclamation marks and logs the failure instead of throwing.
 */
package pl.dormezo.mpp.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for accessing Messages from resource bundles.
 */
public final class Messages {

    private static final Logger log = LoggerFactory.getLogger(Messages.class);

    private static final String BUNDLE_NAME = "pl.dormezo.mpp.ui.messages";

    private static final String SUPERPACK_BUNDLE_NAME = "pl.dormezo.mpp.ui.superpack";

    /**
     * The bundles load when the class is initialized, so a missing bundle makes the first use of
     * Messages fail with an initialization error.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private static final ResourceBundle ENUM_RESOURCE_BUNDLE = ResourceBundle.getBundle("pl.dormezo.mpp.ui.messages-enum");

    private static final ResourceBundle VALIDATION_BUNDLE = ResourceBundle.getBundle("ValidationMessages");

    private static final ResourceBundle SUPERPACK_BUNDLE = ResourceBundle.getBundle(SUPERPACK_BUNDLE_NAME);

    private Messages() {
        throw new UnsupportedOperationException();
    }

    private static String getMessageFromBundle(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.error("", e);
            // The char and the string concatenate, so a missing key "foo" comes back as "!foo!",
            // which leaves untranslated texts visible on screen.
            return '!' + key + '!';
        }
    }

    public static String message(String key, Object... params) {
        try {
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
        } catch (MissingResourceException e) {
            log.error("", e);
            return '!' + key + '!';
        }
    }

    public static String message(String key) {
        return getMessageFromBundle(key, RESOURCE_BUNDLE);
    }

    public static String superpackMessage(String key) {
        return getMessageFromBundle(key, SUPERPACK_BUNDLE);
    }

    public static String validationMessage(String key) {
        return getMessageFromBundle(key, VALIDATION_BUNDLE);
    }

    public static String enumMessage(Enum<?> enumValue) {
        // The key is the enum's canonical class name, a dot and the constant name, e.g.
        // a.b.Color.RED for constant RED of enum a.b.Color.
        return getMessageFromBundle(enumValue.getClass().getCanonicalName() + '.' + enumValue.name(), ENUM_RESOURCE_BUNDLE);
    }
}
