/*
 * Looks up localized texts by key in three resource bundles loaded once when the class
 * initialises. A missing key is logged and yields the key wrapped in exclamation marks instead of
 * an exception, except in multiMessage, which drops it.
 */
package pl.dormezo.mpp.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Messages {
    private static final Logger log = LoggerFactory.getLogger(Messages.class);
    private static final String BUNDLE_NAME = "pl.dormezo.mpp.core.messages";
    private static final String SUPERPACK_BUNDLE_NAME = "pl.dormezo.mpp.core.superpack";
    /**
     * A missing bundle fails class initialisation, so every method of this class becomes unusable.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = 
		            ResourceBundle.getBundle(BUNDLE_NAME);
	private static final ResourceBundle ENUM_RESOURCE_BUNDLE = 
		            ResourceBundle.getBundle(BUNDLE_NAME + "-enum");
    private static final ResourceBundle SUPERPACK_BUNDLE = ResourceBundle.getBundle(SUPERPACK_BUNDLE_NAME);
    private static final Locale[] LANGUAGES = new Locale[]{Locale.ROOT, new Locale("pl")};

    private Messages() {
        throw new IllegalStateException();
    }

    private static String getMessageFromBundle(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.error("", e);
            // For key a.b this returns !a.b!.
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

    /**
     * Chosen when no params are passed, so the text skips MessageFormat and any quotes or braces
     * in it stay literal.
     */
    public static String message(String key) {
		return getMessageFromBundle(key, RESOURCE_BUNDLE);
	}

	/**
	 * Zwraca translatke z pliku "messages-enum".
	 * 
	 * @param enumValue
	 *            wartosc enuma do przetlumaczenia
	 * @return translatka zgodna z kluczem "nazwaKlasy.nazwaWartosci"
	 */
	public static String enumMessage(Enum<?> enumValue) {
		// The key is the enum's canonical class name plus the constant name, so constant RED of
		// a.b.Color gives a.b.Color.RED.
		return getMessageFromBundle(enumValue.getClass().getCanonicalName() + "." + enumValue.name(), ENUM_RESOURCE_BUNDLE);
	}

    public static List<String> multiMessage(String key) {
        List<String> multiLanguage = new ArrayList<>();
        // One lookup per locale, root first and then Polish; absent keys are skipped, so the list
        // may hold fewer entries than LANGUAGES.
        for (Locale locale : LANGUAGES) {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            try {
                multiLanguage.add(bundle.getString(key));
            } catch (MissingResourceException e) {
                log.error("", e);
            }
        }
        return multiLanguage;
    }

    public static String superpackMessage(String key) {
        return getMessageFromBundle(key, SUPERPACK_BUNDLE);
    }
    
}
