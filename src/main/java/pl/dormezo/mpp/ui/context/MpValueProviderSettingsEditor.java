/*
 * Form that edits the settings of the enum-based suggested-value provider: a parameter and one of
 * its input level codes, stored in the model's settings map under "param.code" and "param.level".
 * The parameter list is fetched once from the presenter when the form is built, and picking a
 * parameter refills the level choices from that parameter's input levels. init must run before
 * updateModelValueProviderSettings, since it supplies the model that the latter writes into.
 */
package pl.dormezo.mpp.ui.context;

import com.vaadin.data.HasValue;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.FormLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.form.MpEnumSuggestedValuesProvider;
import pl.dormezo.mpp.mp.context.form.SuggestedValuesProvider;
import pl.dormezo.mpp.ui.Messages;

/**
 * {@link ValueProviderSettingsEditor} impl for provider based on parameter enum list.
 */
public class MpValueProviderSettingsEditor extends CustomComponent implements ValueProviderSettingsEditor {
	private static final long serialVersionUID = -6411260556206133112L;

	static final Class<? extends SuggestedValuesProvider> VALUE_PROVIDER_CLASS = MpEnumSuggestedValuesProvider.class;
	private final transient ContextTypesDefinitionPresenter presenter;
	private ComboBox<ParameterDto> parameterNameField;
	private ComboBox<String> levelCodeField;
	private SuggestedValueConfigurationDto model;
	private List<ParameterDto> allParameters;

	MpValueProviderSettingsEditor(ContextTypesDefinitionPresenter presenter) {
		this.presenter = presenter;
		initComponents();
	}

	private void initComponents() {
		FormLayout mainLayout = new FormLayout();
		mainLayout.setSizeFull();
		initParameterNameField();
		mainLayout.addComponent(parameterNameField);

		levelCodeField = new ComboBox<>(Messages.message("parametrization.parameters.levels.code"));
		levelCodeField.setEmptySelectionAllowed(false);
		levelCodeField.setSizeFull();
		mainLayout.addComponent(levelCodeField);

		setCompositionRoot(mainLayout);
	}

	private void initParameterNameField() {
		parameterNameField = new ComboBox<>(Messages.message("parametrization.parameters.properties.parameterName"));
		allParameters = presenter.getAllParameters();
		// Typing filters by case-sensitive substring match on the caption, which is the parameter
		// code set on the next line.
		parameterNameField.setItems(String::contains, allParameters);
		parameterNameField.setItemCaptionGenerator(ParameterDto::getCode);
		// Vaadin also fires value changes for programmatic setValue calls that change the value,
		// so the selection made in init refills the level list too.
		parameterNameField.addValueChangeListener(this::populateLevelCodeField);
		parameterNameField.setEmptySelectionAllowed(false);
		parameterNameField.setSizeFull();
	}

	private void populateLevelCodeField(HasValue.ValueChangeEvent<ParameterDto> event) {
		ParameterDto value = event.getValue();
		// A cleared parameter leaves no level to choose from.
		if (value == null) {
			levelCodeField.setItems(new ArrayList<>());
		} else {
			populateLevelCodeField(value, levelCodeField.getValue());
		}
	}

	private void populateLevelCodeField(ParameterDto selectedParameter, String previousSelectedLevelCode) {
		List<String> inputLevelCodes = selectedParameter.getInputLevels().stream().map(ParameterLevelDto::getCode).collect(Collectors.toList());
		levelCodeField.setItems(String::contains, inputLevelCodes);
		levelCodeField.setValue(getLevelCodeFieldValue(previousSelectedLevelCode, inputLevelCodes));
	}

	/**
	 * Keeps the prior level if the new parameter still offers it, else falls back to the first
	 * code, else null; for example previous "B" with codes [A, B] gives "B", previous "C" gives
	 * "A", and no codes give null.
	 */
	private String getLevelCodeFieldValue(String previousSelectedLevelCode, List<String> inputLevelCodes) {
		if (previousSelectedLevelCode != null && inputLevelCodes.contains(previousSelectedLevelCode)) {
			return previousSelectedLevelCode;
		} else if (!inputLevelCodes.isEmpty()) {
			return inputLevelCodes.get(0);
		} else {
			return null;
		}
	}

	@Override
	public void init(String providerName, SuggestedValueConfigurationDto model) {
		this.model = model;
		Map<String, String> valueMap = model.getValueProviderSettings();
		if (valueMap == null) {
			parameterNameField.setValue(null);
			levelCodeField.setValue(null);
		} else {
			String paramCode = valueMap.get("param.code");
			// Only the first parameter with the stored code is selected, and its levels are then
			// loaded, keeping the stored level where it is valid.
			allParameters.stream().filter(param -> param.getCode().equals(paramCode)).findFirst().ifPresent(param -> {
				parameterNameField.setValue(param);
				populateLevelCodeField(param, valueMap.get("param.level"));

			});
			levelCodeField.setValue(valueMap.get("param.level"));
		}
	}

	@Override
	public void updateModelValueProviderSettings() {
		// Both fields must have been filled, because getCode is called on the selected parameter
		// without a null check.
		model.setValueProviderSettingsProperty("param.code", parameterNameField.getValue().getCode());
		model.setValueProviderSettingsProperty("param.level", levelCodeField.getValue());
	}
}
