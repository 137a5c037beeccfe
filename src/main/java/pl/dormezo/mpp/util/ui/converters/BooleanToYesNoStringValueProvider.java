package pl.dormezo.mpp.util.ui.converters;

import com.vaadin.data.ValueProvider;

import pl.dormezo.mpp.ui.Messages;

/**
 * Converts {@link Boolean} value to yes/no based on its truth value.
 */
public final class BooleanToYesNoStringValueProvider implements ValueProvider<Boolean, String> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String apply(
			final Boolean value) {
		// A null value throws NullPointerException on unboxing; callers must pass true or false.
		return value ? Messages.message("common.capital.yes") : Messages.message("common.capital.no");
	}

	private static final long serialVersionUID = 5948954452853497108L;
}
