package pl.dormezo.mpp.ui.administration.snapshot.imports;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * Not a real resolver as there is no dependency to specific element - it delivers basic icons.
 */
class CommonIconImportStatusResolver {
	private CommonIconImportStatusResolver() {
		throw new UnsupportedOperationException("util class");
	}
	/**
	 * Gets icon style based on given import status.
	 *
	 * @param status given import status
	 * @return icon style corresponding to the status
	 */
	static String getIcon(GeneralImportStatus status) {
		// OK and PUBLISHED share the save icon. Comparisons are by identity with the constant on
		// the left, so a null status matches none of them and ends at the block icon.
		if ((GeneralImportStatus.OK == status) || (GeneralImportStatus.PUBLISHED == status)) {
			return ButtonStylesProvider.getIconStyle(Icon.SAVE);
		} else if (GeneralImportStatus.WARNING == status) {
			return ButtonStylesProvider.getIconStyle(Icon.WARNING);
		} else if (GeneralImportStatus.SKIP == status) {
			return ButtonStylesProvider.getIconStyle(Icon.SKIP);
		}
		return ButtonStylesProvider.getIconStyle(Icon.BLOCK);
	}
}
