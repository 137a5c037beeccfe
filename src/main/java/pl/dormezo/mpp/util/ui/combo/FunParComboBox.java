package pl.dormezo.mpp.util.ui.combo;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.ComboBox;

import java.util.List;
import java.util.Optional;

/**
 * {@link ComboBox} that is pre-configured to be used as function parameter definition.
 */

public class FunParComboBox extends ComboBox<String> {

	/**
	 * Initializes new instance of function parameter combo box.
	 *
	 * @param values list of predefined function values
	 */
	public FunParComboBox(List<String> values) {

		setEmptySelectionAllowed(true);
		setSizeFull();

		// Typed values are appended to the caller's list, which also backs the data provider, so
		// the list must be modifiable and new entries stay selectable.
		setNewItemProvider(newValue -> {
			values.add(newValue);
			return Optional.of(newValue);
		});

		setDataProvider(new ListDataProvider<>(values));
	}

	private static final long serialVersionUID = -4244190487944929235L;

}
