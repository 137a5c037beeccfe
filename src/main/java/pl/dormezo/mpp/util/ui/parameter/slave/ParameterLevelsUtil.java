/*
 * Builds level codes that stay distinct between input and output levels by appending a slash and a
 * localized level abbreviation to the given code.
 */
package pl.dormezo.mpp.util.ui.parameter.slave;

import pl.dormezo.mpp.ui.Messages;

public class ParameterLevelsUtil {

	private ParameterLevelsUtil() {
		throw new UnsupportedOperationException();
	}

	private static final String SEPARATOR = "/%s";

	/**
	 * Both abbreviations are resolved once, when the class is initialized, so later message
	 * lookups do not change them.
	 */
	private static final String IN_TYPE = Messages.message("parametrization.parameters.inputLevel_Abbreviation");

	private static final String OUT_TYPE = Messages.message("parametrization.parameters.outputLevel_Abbreviation");

	/**
	 * Example: code "A" with isInputLevel true gives "A/" followed by the input abbreviation; a
	 * null code yields a string starting with "null".
	 */
	public static String getUniqueLevelCode(String code, boolean isInputLevel) {

		return code + getSuffix(isInputLevel);
	}

	private static String getSuffix(boolean isInputLevel) {
		return isInputLevel ? getInputSuffix() : getOutputSuffix();
	}

	private static String getOutputSuffix() {
		return String.format(SEPARATOR, OUT_TYPE);
	}

	private static String getInputSuffix() {
		return String.format(SEPARATOR, IN_TYPE);
	}
}
