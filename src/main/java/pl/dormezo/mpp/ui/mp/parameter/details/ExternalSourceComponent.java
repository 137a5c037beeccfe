/*
 * Builds the editing controls for a parameter's external data source: a data source combo, an
 * auto-refresh checkbox with its period field, and in-memory and non-memory query areas. Each
 * control is bound once, at construction, to a ParameterDto property through the view's shared
 * binder, so loading and saving values goes through that binder. The refresh method lays the same
 * controls out again in two rows and sets whether each is enabled from the view's edit state. The
 * checkbox listener keeps the period field's enabled state in step between refreshes.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AccordionSection;

/**
 * Accordion section editing a parameter's external data source settings, bound through the view's
 * shared binder.
 */
class ExternalSourceComponent extends AccordionSection {

	/**
	 * Supplies the binder, the data source list and the edit state; isEdited is read each time
	 * refresh or the checkbox listener runs, not cached.
	 */
	private ParameterDetailsView view;

	/**
	 * Same layout as the body handed to the superclass, so refresh fills the section's visible
	 * content.
	 */
	private VerticalLayout rootLayout;
	private ComboBox<String> externalDataSourceCombo;
	private CheckBox autoRefreshCheckBox;
	private TextField autoRefreshTimePeriodTextField;
	private TextArea inMemQueryTextArea;
	private TextArea nonMemQueryTextArea;

	ExternalSourceComponent(ParameterDetailsView view, VerticalLayout body, String caption,
			boolean showBody) {
		super(body, caption, showBody);
		this.view = view;
		this.rootLayout = body;
		setSizeFull();
		// Fields must exist before refresh lays them out.
		createComponents();
		refresh();
	}

	private void createComponents() {
		this.externalDataSourceCombo = createDataSourceCombo();
		// Created before the checkbox, whose value-change listener toggles this field and can fire
		// as soon as the binder writes a value.
		this.autoRefreshTimePeriodTextField = createRefreshTimeTextField();
		this.autoRefreshCheckBox = createAutoRefreshCheckBox();
		this.inMemQueryTextArea = createInMemQueryTextArea();
		this.nonMemQueryTextArea = createNonMemQueryTextArea();
	}

	private ComboBox<String> createDataSourceCombo() {
		ComboBox<String> externalDatasourceCombo = new ComboBox<>();
		// Lets the user clear the data source.
		externalDatasourceCombo.setEmptySelectionAllowed(true);
		externalDatasourceCombo.setItems(view.getExternalDataSources());
		// No converter is set, so the selected string, or null after the user clears the
		// selection, goes straight into the DTO.
		view.getBinder().forField(externalDatasourceCombo).bind(ParameterDto::getExternalDataSource,
				(dto, value) -> dto.setExternalDataSource(value));

		return externalDatasourceCombo;
	}

	private TextField createRefreshTimeTextField() {
		TextField refreshTextField = new TextField();

		refreshTextField.setPlaceholder(Messages.message("parametrization.parameters.external.source.refresh.period.textField"));
		refreshTextField.setDescription(Messages.message("parametrization.parameters.external.source.refresh.period.textField.description"));

		// The period is bound as plain text with no converter or validator, so whatever is typed
		// is stored unchanged.
		view.getBinder().forField(refreshTextField).bind(ParameterDto::getAutoRefreshPeriod,
				(dto, value) -> dto.setAutoRefreshPeriod(value));

		return refreshTextField;
	}

	private CheckBox createAutoRefreshCheckBox() {
		CheckBox refreshCheckBox = new CheckBox();
		// Ticking the box outside edit mode still leaves the period field disabled.
		refreshCheckBox.addValueChangeListener(event -> {
			autoRefreshTimePeriodTextField.setEnabled(view.isEdited() && (boolean) event.getValue());
		});
		// Values written by the binder also fire this listener, so loading a bean updates the
		// period field's enabled state.
		view.getBinder().forField(refreshCheckBox).bind(ParameterDto::isAutoRefresh,
				(dto, value) -> dto.setAutoRefresh(value));

		return refreshCheckBox;
	}

	private TextArea createInMemQueryTextArea() {
		TextArea queryTextArea = new TextArea(Messages.message("parametrization.parameters.external.source.in.mem.text.area"));
		// Full width with a fixed 100-pixel height; the other query area uses the same sizing so
		// the two sit side by side.
		queryTextArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
		queryTextArea.setHeight(100, Sizeable.Unit.PIXELS);

		view.getBinder().forField(queryTextArea).bind(ParameterDto::getExternalInMemQuery,
				(dto, value) -> dto.setExternalInMemQuery(value));

		return queryTextArea;
	}

	private TextArea createNonMemQueryTextArea() {
		TextArea queryTextArea = new TextArea(Messages.message("parametrization.parameters.external.source.non.mem.text.area"));
		queryTextArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
		queryTextArea.setHeight(100, Sizeable.Unit.PIXELS);
		view.getBinder().forField(queryTextArea).bind(ParameterDto::getExternalNonMemQuery,
				(dto, value) -> dto.setExternalNonMemQuery(value));

		return queryTextArea;
	}

	/**
	 * Rebuilds the layout from the same field instances on each call, so bindings and values
	 * survive.
	 */
	void refresh() {
		// Clearing first stops repeated calls from stacking duplicate rows; the row layouts are
		// new on each call, but the fields are the same ones.
		rootLayout.removeAllComponents();

		HorizontalLayout firstRow = new HorizontalLayout();
		firstRow.addStyleName("param-first-row");

		addLabel(firstRow, Messages.message("parametrization.parameters.external.source.datasource.combo"));
		firstRow.addComponent(externalDataSourceCombo);

		addLabel(firstRow, Messages.message("parametrization.parameters.external.source.auto.refresh.checkbox"));
		firstRow.addComponent(autoRefreshCheckBox);
		firstRow.addComponent(autoRefreshTimePeriodTextField);
		rootLayout.addComponent(firstRow);

		HorizontalLayout textAreaRow = new HorizontalLayout();
		textAreaRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
		textAreaRow.setSpacing(true);
		textAreaRow.addComponent(inMemQueryTextArea);
		textAreaRow.addComponent(nonMemQueryTextArea);
		rootLayout.addComponent(textAreaRow);

		// Enabled flags are recomputed here on every call, so they only change with the edit state
		// when refresh runs again.
		this.externalDataSourceCombo.setEnabled(view.isEdited());
		this.autoRefreshCheckBox.setEnabled(view.isEdited());
		// Follows the checkbox value, and only in edit mode.
		this.autoRefreshTimePeriodTextField.setEnabled(view.isEdited() && autoRefreshCheckBox.getValue());
		this.inMemQueryTextArea.setEnabled(view.isEdited());
		this.nonMemQueryTextArea.setEnabled(view.isEdited());
	}

	/**
	 * Creates a fresh label on each refresh, since the old ones were removed with the previous
	 * rows.
	 */
	private void addLabel(Layout layout, String value) {
		Label l = new Label(value);
		layout.addComponent(l);
		// Undefined size makes the label take only its text width instead of filling the row.
		l.setSizeUndefined();
	}

}
