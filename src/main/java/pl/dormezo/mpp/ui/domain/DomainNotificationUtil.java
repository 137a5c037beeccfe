package pl.dormezo.mpp.ui.domain;

import com.vaadin.ui.Notification;

import pl.dormezo.mpp.ui.Messages;

/**
 * Helper class for handling domain definition notifications.
 */
public final class DomainNotificationUtil {

	/**
	 * Throws so the class cannot be instantiated, even through reflection.
	 */
	private DomainNotificationUtil() {
		throw new UnsupportedOperationException("Util class");
	}

	/**
	 * Shows notification with error about code duplication.
	 */
	public static void showDuplicatedCodeError() {
		// Error notifications stay on screen until the user clicks them.
		Notification.show(Messages.message("common.duplicatedCode"), Notification.Type.ERROR_MESSAGE);
	}

	/**
	 * Shows notification with error about collection used in configuration.
	 */
	public static void showCollectionUsedInConfigurationError() {
		Notification.show(Messages.message("domainDefinition.dtc.used.message"), Notification.Type.ERROR_MESSAGE);
	}
}
