package pl.dormezo.mpp.ui.sandbox;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.DataProviderListener;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.server.StreamResource.StreamSource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.shared.Registration;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.IconGenerator;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.TrimTextField;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.sandbox.SandboxTypesDefinitionPresenter.SandboxDataTypeDecorator;
import pl.dormezo.mpp.ui.sandbox.SandboxTypesDefinitionPresenter.SandboxGmoPersistDecorator;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;
import pl.dormezo.mpp.utils.FileName;

/**
 * Builds a fixed layout: panel buttons, a header row for types, and a split panel holding the
 * types grid over an attribute section (a locked header strip above the attributes grid).
 */
public class SandboxTypesDefinitionView extends AbstractPanelView {

	private static final long serialVersionUID = -399212705135533443L;

	private static final Logger LOGGER = LoggerFactory.getLogger(SandboxTypesDefinitionView.class);

	public static final String PROPERTY_ACTIONS = "actions";

	public static final String PROPERTY_NAME = "name";

	public static final String PROPERTY_DESCRIPTION = "description";

	public static final String PROPERTY_VALUE = "value";

	/**
	 * Left out of the view's Java serialization. Every lambda below reads the presenter through
	 * this field when it runs, not when it is created.
	 */
	private transient SandboxTypesDefinitionPresenter presenter;

	private VerticalLayout mainLayout;

	/**
	 * Assigned in initTypesSection. initComponents needs it to be set before the main split panel
	 * is built.
	 */
	private Grid<SandboxTypeDto> typesTable = null;

	private Button newAttributeTypeButton;

	private Grid<SandboxAttributeDto> attributesTable = null;

	/**
	 * A pending one-shot data provider listener that showDefinedType adds so it can select a newly
	 * added type. It is removed when it fires or when another type is added.
	 */
	private Registration typeSelectionRegistration;

	/**
	 * Null when no attribute row is in edit mode. Otherwise it holds the edited DTO and the editor
	 * combos built for its row, so the data type combo's listener can reach the persistence combo
	 * in the same row.
	 */
	private EditedAttributeComponentsEntry editedAttributeComponentsEntry;

	/**
	 * All components are built eagerly here. The grids stay empty until attach() triggers
	 * presenter.init().
	 */
	SandboxTypesDefinitionView(SandboxTypesDefinitionPresenter presenter) {
		super(message("sandbox.model.title"));

		this.presenter = presenter;

		initComponents();
	}

	/**
	 * The order matters. createButtons fills the panel's button bar, and initTypesSection adds its
	 * header to mainLayout first so the header sits above the split panel added later.
	 */
	private void initComponents() {
		setSizeFull();
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();

		createButtons();

		initTypesSection();

		VerticalSplitPanel lowerPanel = new VerticalSplitPanel();

		initAttributesSection(lowerPanel);

		VerticalSplitPanel mainSplitPanel = new VerticalSplitPanel(typesTable, lowerPanel);
		mainSplitPanel.setSizeFull();

		mainLayout.addComponent(mainSplitPanel);
		// An expand ratio of 1 gives the split panel all vertical space left over after the header
		// row.
		mainLayout.setExpandRatio(mainSplitPanel, 1.0f);

		this.addComponent(mainLayout);

	}

	/**
	 * Builds the types header and grid columns: name, created date, GMO table name, description
	 * and actions. Clicking a row or its name cell asks the presenter to load that type's
	 * attributes.
	 */
	private void initTypesSection() {
		HorizontalLayout labelAndButtons = new HorizontalLayout();
		Label sectionLabel = UIToolKit.createSectionLabel(Messages.message("sandbox.model.label.classes"));
		labelAndButtons.addComponent(sectionLabel);
		labelAndButtons.setComponentAlignment(sectionLabel, Alignment.MIDDLE_LEFT);
		labelAndButtons.setSizeFull();
		// A height of -1 pixels means undefined height, so the header row fits its content while
		// setSizeFull keeps the full width.
		labelAndButtons.setHeight(-1, Sizeable.Unit.PIXELS);

		mainLayout.addComponent(labelAndButtons);

		typesTable = Grids.nestedHyperonGrid();

		typesTable.setSizeFull();

		typesTable.setFooterVisible(false);

		typesTable.setColumnReorderingAllowed(false);

		// The intersection cast with Serializable makes the lambda serializable, as the grid keeps
		// it as part of the component state. The same pattern is used for every listener and
		// generator in this class.
		typesTable.addComponentColumn(
				(ValueProvider<SandboxTypeDto, Component> & Serializable) typeData -> {
					VerticalLayout layout = Layouts.verticalLayoutWithoutSpacing();
					// Context model types get a star icon beside the name; all other types get a
					// plain label.
					if (typeData.isContextModel()) {
						layout.addComponent(Labels.labelWithIcon(Icon.STAR, typeData.getName()));
					} else {
						layout.addComponent(new Label(typeData.getName()));
					}

					// A click that lands on the rendered name component also calls
					// showTypeAttributes with this row's id, the same call the item click listener
					// at the end of this method makes.
					layout.addLayoutClickListener(
							(LayoutEvents.LayoutClickListener & Serializable) event ->
									presenter.showTypeAttributes(typeData.getId())
					);
					return layout;
				}
		)
				.setCaption(message("common.column.name").toUpperCase())
				.setWidth(200);

		typesTable.addColumn(
				(ValueProvider<SandboxTypeDto, Date> & Serializable) typeData -> typeData.getCreatedDate(),
				new DatePresentationProvider()
		)
				.setCaption(message("common.column.created").toUpperCase())
				.setWidth(180);

		typesTable.addColumn(
				(ValueProvider<SandboxTypeDto, String> & Serializable) typeData -> typeData.getGmoTableName()
		)
				.setCaption(message("sandbox.model.column.gmoTableName").toUpperCase())
				.setWidth(200);

		typesTable.addColumn(
				(ValueProvider<SandboxTypeDto, String> & Serializable) typeData -> typeData.getDescription()
		)
				.setCaption(message("common.column.description").toUpperCase())
				.setExpandRatio(1);

		// Action cell: edit opens SandboxTypeWindow on this row's DTO. Remove deletes only after
		// the confirm dialog returns true. Both buttons check rights each time the cell is
		// rendered.
		typesTable.addComponentColumn(
				(ValueProvider<SandboxTypeDto, Component> & Serializable) typeData -> {
					HorizontalLayout container = new HorizontalLayout();

					Button editButton = GridButtons.createEditButton();
					editButton.addClickListener(
							(Button.ClickListener & Serializable) event ->
									new SandboxTypeWindow(presenter, typeData).open()
					);
					editButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
					container.addComponent(editButton);
					Button removeButton = GridButtons.createRemoveButton();
					removeButton
							.addClickListener(
									(Button.ClickListener & Serializable) event -> ConfirmDialogBox
											.openConfirm(
													message("common.confirmDelete"),
													message("sandbox.model.typeDelete.popup.confirmationMessage"),
													result -> {
														if (result) {
															presenter.deleteDefinedType(typeData);
														}
													})
							);
					removeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
					container.addComponent(removeButton);
					return container;
				}
		)
				.setCaption(message("common.action"))
				.setWidth(100)
				.setStyleGenerator((StyleGenerator<SandboxTypeDto> & Serializable) typeData -> "v-align-center")
				.setSortable(false);

		typesTable.addItemClickListener(
				(ItemClickListener<SandboxTypeDto> & Serializable) event ->
						presenter.showTypeAttributes(event.getItem().getId())
		);
	}

	/**
	 * The lower split is pinned at 40 px: position, minimum and maximum are equal and the panel is
	 * locked, so the attribute header strip cannot be resized. The same value sets that strip's
	 * height in buildFirstSection.
	 */
	private void initAttributesSection(VerticalSplitPanel mainSplitLowerPanel) {
		int splitPosition = 40;

		mainSplitLowerPanel.setSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
		mainSplitLowerPanel.setMaxSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
		mainSplitLowerPanel.setMinSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
		mainSplitLowerPanel.setStyleName("split-niewidzialny");
		mainSplitLowerPanel.setLocked(true);

		HorizontalLayout innerSplitPanellUpperPart = buildFirstSection(splitPosition);

		mainSplitLowerPanel.setFirstComponent(innerSplitPanellUpperPart);

		buildAttributesGrid();

		mainSplitLowerPanel.setSecondComponent(attributesTable);

	}

	/**
	 * Each column renders an editor only for the row that isCurrentlyEditedAttribute accepts, and
	 * a label for every other row. The editors write straight into the DTO through value change
	 * listeners, so the DTO is already changed before save. Cancel restores it from the presenter.
	 */
	private void buildAttributesGrid() {
		attributesTable = Grids.nestedHyperonGrid();
		attributesTable.setSizeFull();
		// Single selection with user selection turned off: a row is highlighted only by code, as
		// selectAttribute does.
		attributesTable.setSelectionMode(Grid.SelectionMode.SINGLE).setUserSelectionAllowed(false);
		attributesTable.setFooterVisible(false);
		attributesTable.setColumnReorderingAllowed(false);
		// The provider wraps a mutable ArrayList because the rest of the class adds, removes and
		// replaces items in getItems() directly. cancelEditAttribute also casts that collection to
		// List.
		attributesTable.setDataProvider(new ListDataProvider<>(new ArrayList<>()));

		attributesTable.addComponentColumn(
				(ValueProvider<SandboxAttributeDto, Component> & Serializable) attr -> {
					if (isCurrentlyEditedAttribute(attr)) {
						TextField textField = getTextField(attr.getName());
						textField.addValueChangeListener(
								(HasValue.ValueChangeListener<String> & Serializable) event -> attr
										.setName(event.getValue())
						);
						return textField;
					}
					return new Label(attr.getName());
				}
		)
				.setCaption(message("common.column.name").toUpperCase())
				.setWidth(200);

		attributesTable.addComponentColumn(
				(ValueProvider<SandboxAttributeDto, Component> & Serializable) attr -> {

					if (isCurrentlyEditedAttribute(attr)) {
						ComboBox<SandboxDataTypeDecorator> dataTypeField = new ComboBox<>();
						dataTypeField.setWidth(100, Sizeable.Unit.PERCENTAGE);
						// The available data types come from the presenter each time the edited
						// row's cell is rendered.
						dataTypeField.setItems(presenter.getAvailableDataTypes());
						dataTypeField.setItemCaptionGenerator(
								(ItemCaptionGenerator<SandboxDataTypeDecorator> & Serializable) item ->
										item.getName()
						);
						dataTypeField.setItemIconGenerator(
								(IconGenerator<SandboxDataTypeDecorator> & Serializable) item ->
										item.getIcon()
						);

						dataTypeField.setEmptySelectionAllowed(false);

						// A null data type leaves the combo empty; the persistence column then
						// offers no choices until a type is picked.
						SandboxDataTypeDto type = attr.getDataType();
						if (type != null) {
							SandboxDataTypeDecorator decorator = new SandboxDataTypeDecorator(type);
							dataTypeField.setValue(decorator);
						}

						// Changing the type rebuilds the persistence options and resets the choice
						// to NO. For example, moving from a simple to a non-simple type swaps
						// NO/GENERIC/DB_COLUMN for NO/YES. NO is in both lists, so the reset is
						// always a valid option.
						dataTypeField.addValueChangeListener(
								(HasValue.ValueChangeListener<SandboxDataTypeDecorator> & Serializable) event -> {
									attr.setDataType(event.getValue().getInstance());
									ComboBox<SandboxGmoPersistDecorator> gmoPersistField = editedAttributeComponentsEntry
											.getGmoPersistField();
									if (gmoPersistField != null) {
										gmoPersistField.setItems(initGmoPersistenceContainer(attr.isSimpleType()));
										gmoPersistField.setValue(new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.NO));
									}
								}
						);
						// Registers this combo on the edit entry. initGmoPersistentColumn
						// registers its combo the same way, and the listener above looks up that
						// combo when the change happens.
						editedAttributeComponentsEntry.setDataTypeField(dataTypeField);
						return dataTypeField;
					} else {
						SandboxDataTypeDto type = attr.getDataType();
						// A missing data type is shown as an empty label, not as an error.
						String typeName = type == null ? "" : type.getName();
						return new Label(typeName);
					}
				}
		)
				.setCaption(message("common.column.type").toUpperCase())
				.setWidth(150);

		attributesTable.addComponentColumn(
				(ValueProvider<SandboxAttributeDto, Component> & Serializable) attr -> {
					if (isCurrentlyEditedAttribute(attr)) {
						CheckBox multiValueCheck = new CheckBox();
						multiValueCheck.setValue(attr.isMultivalue());
						multiValueCheck.addValueChangeListener(
								(HasValue.ValueChangeListener<Boolean> & Serializable) event -> attr
										.setMultivalue(event.getValue())
						);
						return multiValueCheck;
					}
					// Read-only rows show the localized capital yes or no for the multivalue flag.
					return new Label(
							attr.isMultivalue() ? message("common.capital.yes") : message("common.capital.no")
					);
				}
		)
				.setCaption(message("common.column.multivalue").toUpperCase())
				.setWidth(110);

		attributesTable.addComponentColumn(
				(ValueProvider<SandboxAttributeDto, Component> & Serializable) attr -> {
					return initGmoPersistentColumn(attr);
				}
		)
				.setCaption(message("sandbox.model.column.gmoPersistent").toUpperCase())
				.setWidth(180);

		attributesTable.addComponentColumn(
				(ValueProvider<SandboxAttributeDto, Component> & Serializable) attr -> {
					String gmoColumnName = attr.getGmoColumnName();
					if (isCurrentlyEditedAttribute(attr)) {
						TextField textField = getTextField(gmoColumnName);
						textField.addValueChangeListener(
								(HasValue.ValueChangeListener<String> & Serializable) e -> attr
										.setGmoColumnName(e.getValue())
						);
						return textField;
					}
					return new Label(gmoColumnName);
				}
		)
				.setCaption(message("sandbox.model.column.gmoColumnName").toUpperCase())
				.setWidth(200);

		attributesTable.addComponentColumn(
				(ValueProvider<SandboxAttributeDto, Component> & Serializable) attr -> {
					String value = attr.getDescription();
					if (isCurrentlyEditedAttribute(attr)) {
						TextField textField = getTextField(value);
						textField.addValueChangeListener(
								(HasValue.ValueChangeListener<String> & Serializable) e -> attr
										.setDescription(e.getValue())
						);
						return textField;
					} else {
						return new Label(value);
					}
				}
		)
				.setCaption(message("common.column.description").toUpperCase())
				.setExpandRatio(1);

		// In the edited row the cell holds save and cancel. Other rows get settings, edit and
		// remove only while no row is being edited, so a second inline edit cannot start until the
		// current one ends.
		attributesTable.addComponentColumn(
				(ValueProvider<SandboxAttributeDto, Component> & Serializable) attr -> {

					HorizontalLayout container = new HorizontalLayout();
					if (isCurrentlyEditedAttribute(attr)) {
						Button save = getSaveButton(attr);
						container.addComponent(save);
						Button cancel = getCancelButton(attr);
						container.addComponent(cancel);
					} else {
						if (editedAttributeComponentsEntry == null) {
							// The settings button appears only when the attribute's data type
							// reports isDefinedByTordeTra.
							if (attr.getDataType() != null && attr.getDataType().isDefinedByTordeTra()) {
								Button changeAttributeButton = Buttons.linkButton(Icon.SETTINGS);
								changeAttributeButton.setDescription(message("common.change"));
								changeAttributeButton.addClickListener(
										(Button.ClickListener & Serializable) event ->
												new SandboxAttributePropertiesWindow(attr.getId(), presenter).open()
								);
								changeAttributeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());

								container.addComponent(changeAttributeButton);
							}
							// Starting an edit puts this DTO into editedAttributeComponentsEntry
							// and re-renders every row.
							Button editAttributeButton = GridButtons.createEditButton();
							editAttributeButton.addClickListener(
									(Button.ClickListener & Serializable) event -> startEditAttribute(attr)
							);
							container.addComponent(editAttributeButton);
							editAttributeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
							Button removeAttributeButton = GridButtons.createRemoveButton();
							// The attribute is handed to the presenter for deletion only after the
							// dialog returns true. attributeRemoved then drops it from the list.
							removeAttributeButton.addClickListener(
									(Button.ClickListener & Serializable) event -> ConfirmDialogBox
											.openConfirm(
													message("common.confirmDelete"),
													message("sandbox.model.attributeDelete.popup.confirmationMessage"),
													result -> {
														if (result) {
															presenter.deleteAttribute(attr);
														}
													})
							);
							container.addComponent(removeAttributeButton);
							removeAttributeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
						}
					}
					return container;
				}
		)
				.setStyleGenerator((StyleGenerator<SandboxAttributeDto> & Serializable) attr -> "v-align-center")
				.setCaption(message("common.action"))
				.setWidth(140);

		// Marks the edited row with the edit-in-table style. Returning null adds no style to other
		// rows.
		attributesTable.setStyleGenerator(
				(StyleGenerator<SandboxAttributeDto> & Serializable) attr -> {
					if (isCurrentlyEditedAttribute(attr)) {
						return "edit-in-table";
					} else {
						return null;
					}
				}
		);

		attributesTable.setSizeFull();
	}

	/**
	 * Uses TrimTextField at full width. A null value is skipped, so the field keeps its empty
	 * default instead of being set to null.
	 */
	private TextField getTextField(String value) {
		TextField textField = new TrimTextField();
		textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
		if (value != null) {
			textField.setValue(value);
		}
		return textField;
	}

	/**
	 * For a new attribute, cancel removes the placeholder row. For a stored attribute, it asks the
	 * presenter to reload the attribute and puts the returned DTO back in place of the edited one,
	 * undoing the edits the editors wrote into it.
	 */
	private Button getCancelButton(SandboxAttributeDto attributeData) {
		Button cancel = GridButtons.createCancelButton();
		cancel.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
		cancel.addClickListener(
				(Button.ClickListener & Serializable) event -> {
					if (attributeData.isNew()) {
						cancelNewEditAttribute();
					} else {
						SandboxAttributeDto restoredData = presenter
								.reloadAttributeData(attributeData.getId(), attributeData);
						cancelEditAttribute(restoredData);
					}
				}
		);
		return cancel;
	}

	/**
	 * Saving does not leave edit mode here. attributeDefined and attributeModified clear the edit
	 * entry when they are called.
	 */
	private Button getSaveButton(SandboxAttributeDto attributeData) {
		Button save = GridButtons.createSaveButton();
		save.addClickListener(
				(Button.ClickListener & Serializable) event -> presenter.saveAttribute(attributeData)
		);
		save.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
		return save;
	}

	/**
	 * The attribute header strip: section label on the left, add button on the right. The button
	 * starts disabled and is enabled only by showDefinedAttributes.
	 */
	private HorizontalLayout buildFirstSection(int splitPosition) {
		HorizontalLayout innerSplitPanelUpperPart = new HorizontalLayout();
		Label sectionLabel = UIToolKit.createSectionLabel(Messages.message("sandbox.model.label.attributes"));
		innerSplitPanelUpperPart.addComponent(sectionLabel);
		innerSplitPanelUpperPart.setComponentAlignment(sectionLabel, Alignment.MIDDLE_LEFT);

		newAttributeTypeButton = CommonButtons
				.createAddButton(
						Messages.message("sandbox.model.label.attribute.new"),
						(Button.ClickListener & Serializable) event -> newAttributeClicked()
				);
		newAttributeTypeButton.setEnabled(false);
		innerSplitPanelUpperPart.addComponent(newAttributeTypeButton);
		innerSplitPanelUpperPart.setComponentAlignment(newAttributeTypeButton, Alignment.MIDDLE_RIGHT);
		innerSplitPanelUpperPart.setSizeFull();
		innerSplitPanelUpperPart.setHeight(splitPosition, Sizeable.Unit.PIXELS);
		return innerSplitPanelUpperPart;
	}

	/**
	 * Needs a selected type, otherwise it shows a warning. The new DTO gets NEW_ID and the
	 * selected type's id as its containing type.
	 */
	private void newAttributeClicked() {
		if (typesTable.getSelectedItems().isEmpty()) {
			UIToolKit.showWarning(message("sandbox.model.title.error.type"), message("sandbox.model.message.error.type"));
		} else {
			SandboxTypeDto selectedType = typesTable.getSelectedItems().iterator().next();
			SandboxAttributeDto attributeData = new SandboxAttributeDto(AbstractModelElementDto.NEW_ID, new Date(),
					new Date());
			attributeData.setContainingTypeId(selectedType.getId());
			// If a stored attribute is being edited, it is reverted through the presenter first,
			// so its unsaved changes are dropped before the new row takes edit mode.
			if (editedAttributeComponentsEntry != null
					&& !editedAttributeComponentsEntry.getCurrentlyEditedAttribute().isNew()) {
				SandboxAttributeDto edited = editedAttributeComponentsEntry.getCurrentlyEditedAttribute();
				cancelEditAttribute(presenter.reloadAttributeData(edited.getId(), edited));
			}
			editedAttributeComponentsEntry = new EditedAttributeComponentsEntry(attributeData);
			// Appends the placeholder to the provider's list. refreshAll then renders it with
			// editors because its NEW_ID matches the new edit entry.
			getAttributesProvider().getItems().add(attributeData);
			getAttributesProvider().refreshAll();
		}
	}

	/**
	 * presenter.init() runs after super.attach(), on every attach of the view.
	 */
	@Override
	public void attach() {
		super.attach();
		presenter.init();
	}

	/**
	 * The persistence combo is filled only when a data type is set, using the simple-type flag. A
	 * null selection from the listener is ignored, so the DTO keeps its last persistence value.
	 */
	private AbstractComponent initGmoPersistentColumn(SandboxAttributeDto attributeData) {
		if (isCurrentlyEditedAttribute(attributeData)) {
			ComboBox<SandboxGmoPersistDecorator> combo = new ComboBox<>();
			combo.setWidth(100, Sizeable.Unit.PERCENTAGE);
			combo.setItemCaptionGenerator(SandboxGmoPersistDecorator::getCaption);
			combo.setEmptySelectionAllowed(false);

			if (attributeData.getDataType() != null) {
				combo.setItems(initGmoPersistenceContainer(attributeData.isSimpleType()));
			}
			SandboxAttrGmoPersistence value = attributeData.getGmoPersistence();
			if (value != null) {
				combo.setValue(new SandboxGmoPersistDecorator(value));
			}
			combo.addValueChangeListener(
					(HasValue.ValueChangeListener<SandboxGmoPersistDecorator> & Serializable) event -> {
						SandboxGmoPersistDecorator item = event.getValue();
						if (item != null) {
							attributeData.setGmoPersistence(item.getInstance());
						}
					}
			);
			editedAttributeComponentsEntry.setGmoPersistField(combo);
			return combo;
		} else {
			// Read-only rows show the localized enum message for the stored persistence value.
			return new Label(Messages.enumMessage(attributeData.getGmoPersistence()));
		}
	}

	/**
	 * Builds a new list each call. Simple types offer NO, GENERIC and DB_COLUMN; all other types
	 * offer NO and YES.
	 */
	private List<SandboxGmoPersistDecorator> initGmoPersistenceContainer(boolean simpleType) {
		if (simpleType) {
			return Arrays
					.asList(new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.NO),
							new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.GENERIC),
							new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.DB_COLUMN));
		} else {
			return Arrays.asList(new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.NO),
					new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.YES));
		}
	}

	/**
	 * Matches rows by id with equals, so a reloaded copy of the edited DTO still counts as edited.
	 * Every unsaved row carries NEW_ID, so all such rows match while a new attribute is being
	 * edited. The row must have a non-null id.
	 */
	private boolean isCurrentlyEditedAttribute(SandboxAttributeDto attributeData) {
		return this.editedAttributeComponentsEntry != null && attributeData.getId()
				.equals(this.editedAttributeComponentsEntry.getCurrentlyEditedAttribute().getId());
	}

	/**
	 * Replaces any earlier edit entry. refreshAll re-renders every row, which shows the editors
	 * here and hides action buttons on the others.
	 */
	private void startEditAttribute(SandboxAttributeDto attributeData) {
		this.editedAttributeComponentsEntry = new EditedAttributeComponentsEntry(attributeData);
		attributesTable.getDataProvider().refreshAll();
	}

	/**
	 * Removes every item whose id is NEW_ID, then re-renders.
	 */
	private void cancelNewEditAttribute() {
		clearEditedAttribute();
		getAttributesProvider().getItems().removeIf(item -> AbstractModelElementDto.NEW_ID.equals(item.getId()));
		attributesTable.getDataProvider().refreshAll();
	}

	/**
	 * Locates the edited DTO by list equality and puts the restored copy at that index. This must
	 * run before clearEditedAttribute, because it reads the edit entry.
	 */
	private void cancelEditAttribute(SandboxAttributeDto restoredAttribute) {
		List<SandboxAttributeDto> items = (List<SandboxAttributeDto>) getAttributesProvider().getItems();
		int elementIndex = items.indexOf(this.editedAttributeComponentsEntry.getCurrentlyEditedAttribute());
		items.set(elementIndex, restoredAttribute);
		clearEditedAttribute();
		attributesTable.getDataProvider().refreshAll();
	}

	private void clearEditedAttribute() {
		this.editedAttributeComponentsEntry = null;
	}

	/**
	 * Empties the attribute list without refreshing the grid; the rows still shown change on the
	 * next refresh.
	 */
	void resetView() {
		if (getAttributesProvider() != null) {
			getAttributesProvider().getItems().clear();
		}
	}

	/**
	 * The grid gets a new provider over the given collection itself. showDefinedType later adds to
	 * that collection, so it must be mutable.
	 */
	void showDefinedTypes(Collection<SandboxTypeDto> types) {
		ListDataProvider<SandboxTypeDto> typesProvider = new ListDataProvider<>(types);
		typesTable.setDataProvider(typesProvider);
	}

	/**
	 * Always leaves edit mode and replaces the rows. A null collection leaves the grid empty and
	 * the add button unchanged. A non-null one enables the add button if the user has
	 * HYPERON_STUDIO_MODIFICATION, and adds its tooltip only then.
	 */
	void showDefinedAttributes(Collection<SandboxAttributeDto> attributes) {
		clearEditedAttribute();
		getAttributesProvider().getItems().clear();
		if (attributes != null) {
			getAttributesProvider().getItems().addAll(attributes);
			newAttributeTypeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.HYPERON_STUDIO_MODIFICATION));
			if (newAttributeTypeButton.isEnabled()) {
				newAttributeTypeButton
						.setDescription(Messages.message("sandbox.model.description.attribute.new"));
			}
		}

		attributesTable.getDataProvider().refreshAll();
	}

	/**
	 * Adds the type to the current provider's collection and swaps any pending listener for one
	 * that selects this type on the provider's next event and then removes itself. No refresh is
	 * called here, so the selection happens when the provider next fires.
	 */
	void showDefinedType(SandboxTypeDto typeData) {
		((ListDataProvider<SandboxTypeDto>) typesTable.getDataProvider()).getItems().add(typeData);
		if (typeSelectionRegistration != null) {
			typeSelectionRegistration.remove();
		}
		typeSelectionRegistration = typesTable.getDataProvider()
				.addDataProviderListener((DataProviderListener<SandboxTypeDto> & Serializable) event -> {
					if (typeSelectionRegistration != null) {
						typeSelectionRegistration.remove();
						typeSelectionRegistration = null;
					}
					typesTable.select(typeData);
				});
		getAttributesProvider().getItems().clear();
	}

	/**
	 * The cast holds because buildAttributesGrid sets a ListDataProvider and no other code
	 * replaces it.
	 */
	private ListDataProvider<SandboxAttributeDto> getAttributesProvider() {
		return (ListDataProvider<SandboxAttributeDto>) attributesTable.getDataProvider();
	}

	void selectType(int typeId) {
		selectTypeWithItsAttributes(typeId);
	}

	/**
	 * The lookup reads the attribute list after showTypeAttributes returns, so it finds the
	 * attribute only if that call has filled the list by then. If no id matches, nothing is
	 * selected.
	 */
	void selectAttribute(int typeId, int attributeId) {
		Integer wrappedId = attributeId;

		selectTypeWithItsAttributes(typeId);

		getAttributesProvider().getItems().stream()
				.filter(attributeDto -> attributeDto.getId().equals(wrappedId))
				.findFirst()
				.ifPresent(attributesTable::select);
	}

	/**
	 * Objects.equals tolerates a type with a null id. The presenter is asked for attributes even
	 * when no listed type matches.
	 */
	private void selectTypeWithItsAttributes(int typeId) {
		Integer wrapperTypeId = typeId;

		((ListDataProvider<SandboxTypeDto>) typesTable.getDataProvider()).getItems().stream()
				.filter(type -> Objects.equals(type.getId(), wrapperTypeId))
				.findFirst()
				.ifPresent(type -> typesTable.select(type));

		presenter.showTypeAttributes(typeId);
	}

	/**
	 * Leaves edit mode and reloads the whole attribute list from presenter.getAttributesFor for
	 * the given type.
	 */
	void attributeModified(int typeId) {
		clearEditedAttribute();
		getAttributesProvider().getItems().clear();
		getAttributesProvider().getItems().addAll(presenter.getAttributesFor(typeId));
		getAttributesProvider().refreshAll();
	}

	/**
	 * Removes by id, not by object identity, so a different DTO instance with the same id is also
	 * removed.
	 */
	void attributeRemoved(SandboxAttributeDto attributeData) {
		getAttributesProvider().getItems().removeIf(attr -> attr.getId().equals(attributeData.getId()));
		getAttributesProvider().refreshAll();
	}

	/**
	 * Drops every NEW_ID placeholder and appends the saved DTO, which then shows in read-only form
	 * because the edit entry is cleared first.
	 */
	void attributeDefined(SandboxAttributeDto attributeData) {
		clearEditedAttribute();
		getAttributesProvider().getItems().removeIf(attr -> attr.getId().equals(AbstractModelElementDto.NEW_ID));
		getAttributesProvider().getItems().add(attributeData);
		getAttributesProvider().refreshAll();
	}

	/**
	 * The order of the addButton calls sets the order of the panel buttons.
	 */
	private void createButtons() {
		addButton(createNewTagButton());
		addButton(createImportButton());
		addButton(createExportButton());
		addButton(createImportDefButton());
		addButton(createExportDefButton());
		buildButtons();
	}

	/**
	 * Opens the type window with an empty DTO. The button needs both PAR_W and the studio
	 * modification right.
	 */
	private Button createNewTagButton() {
		Button newTypeButton = PanelButtons.createAddButton(
				(Button.ClickListener & Serializable) event ->
						new SandboxTypeWindow(presenter, new SandboxTypeDto()).open(),
				Messages.message("sandbox.model.label.type.new")
		);
		newTypeButton.setWidth("120px");
		newTypeButton.setEnabled(hasWriteAndHyperonStudioModificationRights());
		return newTypeButton;
	}

	/**
	 * The click listener only warns when no types exist. The file itself is served through the
	 * FileDownloader extension, whose stream source returns null in that case.
	 */
	private Button createExportButton() {
		Button exportButton = PanelButtons.createExportButtonWithoutShortcuts(message("common.export"));
		exportButton.addClickListener(
				(Button.ClickListener & Serializable) event -> exportButtonAction()
		);
		FileDownloader fileDownloader = new GeneratedFileDownloader(new GeneratedFileResource());
		fileDownloader.extend(exportButton);
		return exportButton;
	}

	/**
	 * One upload listener is created per button and shared by every importer window it opens.
	 */
	private Button createImportButton() {
		UploadSandboxListener uploadListener = new UploadSandboxListener(presenter);
		Button importButton = PanelButtons
				.createImportButtonWithBasicStyle(
						(Button.ClickListener & Serializable) event -> importButtonAction(uploadListener)
				);
		importButton.setEnabled(hasWriteAndHyperonStudioModificationRights());
		return importButton;
	}

	private Button createImportDefButton() {
		UploadSandboxDefListener uploadDefListener = new UploadSandboxDefListener(presenter);
		Button importDefButton = PanelButtons
				.createImportButtonWithTwoModifiersKeys(
						Messages.message("sandbox.model.label.type.def.import"),
						(Button.ClickListener & Serializable) event -> importDefButtonAction(uploadDefListener)
				);
		importDefButton.setDescription(Messages.message("sandbox.model.label.type.def.import.description"));
		importDefButton.setEnabled(hasWriteAndHyperonStudioModificationRights());
		return importDefButton;
	}

	/**
	 * Like the context export, but served through GeneratedGmoDefFileResource, and enabled only
	 * with both write rights.
	 */
	private Button createExportDefButton() {
		Button exportDefButton = PanelButtons
				.createExportButtonWithoutShortcuts(Messages.message("sandbox.model.label.type.def.export"));
		exportDefButton.setDescription(Messages.message("sandbox.model.label.type.def.export.description"));

		exportDefButton.setEnabled(hasWriteAndHyperonStudioModificationRights());
		FileDownloader gmoDefDownloader = new GeneratedFileDownloader(new GeneratedGmoDefFileResource());
		gmoDefDownloader.extend(exportDefButton);
		return exportDefButton;
	}

	private void importDefButtonAction(UploadSandboxDefListener uploadDefListener) {
		FileSandboxDefImporterWindow importerView = new FileSandboxDefImporterWindow(uploadDefListener);
		importerView.open();
	}

	private void importButtonAction(UploadSandboxListener uploadListener) {
		FileSandboxExcelImporterWindow importerView = new FileSandboxExcelImporterWindow(presenter,
				uploadListener);
		importerView.open();
	}

	private void exportButtonAction() {
		if (!hasAnyTypes()) {
			Notification.show(Messages.message("sandbox.model.export.empty.error"), Notification.Type.WARNING_MESSAGE);
		}
	}

	/**
	 * Requires the PAR_W right, checked by enum name, and the studio modification right together.
	 */
	private boolean hasWriteAndHyperonStudioModificationRights() {
		return UserRoleChecker.hasRight(SystemRights.PAR_W.name()) && UserRoleChecker
				.hasHyperonStudioModificationRight();
	}

	/**
	 * Reads the types provider's collection, so it reflects items added by showDefinedType even
	 * before a refresh.
	 */
	private boolean hasAnyTypes() {
		return !((ListDataProvider<SandboxTypeDto>) typesTable.getDataProvider()).getItems().isEmpty();
	}

	/**
	 * Reuses the downloader plumbing of GeneratedFileResource but produces the GMO bundle
	 * definition as a txt file. Unlike its parent, it exports even when the types grid is empty.
	 */
	public class GeneratedGmoDefFileResource extends GeneratedFileResource {

		private static final long serialVersionUID = -94526031548759742L;

		public GeneratedGmoDefFileResource() {
			super();
		}

		@Override
		public String generateFileName() {
			return FileName.get("bundle.def", "txt");
		}

		/**
		 * On IOException this logs and returns null like the context export, so no partial file
		 * content is produced.
		 */
		@Override
		public InputStream getStream() {
			// The whole definition is buffered in memory and then served as one byte array.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				presenter.exportGmoBundleDef(baos);
			} catch (IOException e) {
				LOGGER.error("Failed to export GMO bundle definition: " + e.getMessage(), e);
				return null;
			}
			return new ByteArrayInputStream(baos.toByteArray());
		}
	}

	/**
	 * Produces the context export as an xlsx. It returns null instead of a stream when there are
	 * no types or the export throws IOException.
	 */
	public class GeneratedFileResource implements StreamSource {

		private static final long serialVersionUID = -2367155829031705147L;

		public String generateFileName() {
			return FileName.get("context", "xlsx");
		}

		public InputStream getStream() {
			if (!hasAnyTypes()) {
				LOGGER.debug("no context to export, skipping export");
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				presenter.export(baos);
			} catch (IOException e) {
				LOGGER.error("Context export error: " + e.getMessage(), e);
				return null;
			}
			return new ByteArrayInputStream(baos.toByteArray());
		}
	}

	/**
	 * Built with an empty file name. Each download request first sets the name from
	 * generateFileName, so the name is computed at download time, not when the button is created.
	 */
	public static class GeneratedFileDownloader extends FileDownloader {

		private static final long serialVersionUID = -9169255461350676793L;

		private GeneratedFileResource generatedFileResource;

		GeneratedFileDownloader(GeneratedFileResource resource) {
			super(new StreamResource(resource, ""));
			this.generatedFileResource = resource;
		}

		@Override
		public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path)
				throws IOException {
			getResource().setFilename(generatedFileResource.generateFileName());
			return super.handleConnectorRequest(request, response, path);
		}

		/**
		 * Reads back the StreamResource that the FileDownloader constructor stored under the key
		 * "dl".
		 */
		private StreamResource getResource() {
			return (StreamResource) getResource("dl");
		}
	}

	/**
	 * Holds the DTO in edit mode plus the editor combos its row registered while rendering. The
	 * combos are null until that row's cells are built.
	 */
	private final class EditedAttributeComponentsEntry {

		private final SandboxAttributeDto currentlyEditedAttribute;

		private ComboBox<SandboxDataTypeDecorator> dataTypeField;

		private ComboBox<SandboxGmoPersistDecorator> gmoPersistField;

		EditedAttributeComponentsEntry(SandboxAttributeDto currentlyEditedAttribute) {
			this.currentlyEditedAttribute = currentlyEditedAttribute;
		}

		public SandboxAttributeDto getCurrentlyEditedAttribute() {
			return currentlyEditedAttribute;
		}

		public ComboBox<SandboxDataTypeDecorator> getDataTypeField() {
			return dataTypeField;
		}

		public ComboBox<SandboxGmoPersistDecorator> getGmoPersistField() {
			return gmoPersistField;
		}

		public void setDataTypeField(ComboBox<SandboxDataTypeDecorator> dataTypeField) {
			this.dataTypeField = dataTypeField;
		}

		public void setGmoPersistField(ComboBox<SandboxGmoPersistDecorator> gmoPersistField) {
			this.gmoPersistField = gmoPersistField;
		}


		/**
		 * Equality compares the DTO and both combo fields. The combos are assigned after
		 * construction, so the result can change while the entry is in use.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof EditedAttributeComponentsEntry)) return false;
			final EditedAttributeComponentsEntry other = (EditedAttributeComponentsEntry) o;
			final Object thisCurrentlyEditedAttribute = this.getCurrentlyEditedAttribute();
			final Object otherCurrentlyEditedAttribute = other.getCurrentlyEditedAttribute();
			if (thisCurrentlyEditedAttribute == null ? otherCurrentlyEditedAttribute != null : !thisCurrentlyEditedAttribute.equals(otherCurrentlyEditedAttribute))
				return false;
			final Object thisDataTypeField = this.getDataTypeField();
			final Object otherDataTypeField = other.getDataTypeField();
			if (thisDataTypeField == null ? otherDataTypeField != null : !thisDataTypeField.equals(otherDataTypeField))
				return false;
			final Object thisGmoPersistField = this.getGmoPersistField();
			final Object otherGmoPersistField = other.getGmoPersistField();
			if (thisGmoPersistField == null ? otherGmoPersistField != null : !thisGmoPersistField.equals(otherGmoPersistField))
				return false;
			return true;
		}


		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object thisCurrentlyEditedAttribute = this.getCurrentlyEditedAttribute();
			// Combines the fields with prime 59 and uses 43 for null. With all three null:
			// (1*59+43)=102, 102*59+43=6061, 6061*59+43=357642.
			result = result * PRIME + (thisCurrentlyEditedAttribute == null ? 43 : thisCurrentlyEditedAttribute.hashCode());
			final Object thisDataTypeField = this.getDataTypeField();
			result = result * PRIME + (thisDataTypeField == null ? 43 : thisDataTypeField.hashCode());
			final Object thisGmoPersistField = this.getGmoPersistField();
			result = result * PRIME + (thisGmoPersistField == null ? 43 : thisGmoPersistField.hashCode());
			return result;
		}
	}
}
