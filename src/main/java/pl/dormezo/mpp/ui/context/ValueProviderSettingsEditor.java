package pl.dormezo.mpp.ui.context;

import com.vaadin.ui.Component;

import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;

/**
 * An additional params config forms for the different types of value providers.
 */
public interface ValueProviderSettingsEditor extends Component {

    /**
	 * Initialize the editor.
	 */
	void init(String valueProviderClassName, SuggestedValueConfigurationDto model);

	/**
	 * Writes the current form values into the model given to init; call init first.
	 */
	void updateModelValueProviderSettings();

}
