/*
 * Builds the panel for defining context types and their attributes: an upper grid of types, a
 * lower grid showing the attributes of the chosen type, and panel buttons for creating types and
 * for import and export. All loading and saving goes through the presenter. The view calls it from
 * attach() and from clicks, and offers package-private methods that replace or patch the two
 * grids' list-backed data providers. Attributes are edited in place: the single field
 * editedAttributeComponentsEntry marks the one row in edit mode, and after each refreshAll every
 * attribute column generator checks it to render either editors or labels. Editors write straight
 * into the row's DTO, so save hands that DTO to the presenter, while cancel either drops the new
 * row or swaps in a reloaded copy.
 */
package pl.dormezo.mpp.ui.context;

import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Warnings;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.TrimTextField;
import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.context.ContextTypesDefinitionPresenter.ContextDataTypeDecorator;
import pl.dormezo.mpp.ui.context.ContextTypesDefinitionPresenter.ContextGmoPersistDecorator;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;
import pl.dormezo.mpp.utils.FileName;

/**
 * Widok definicji typow kontekstowych.
 */
public class ContextTypesDefinitionView extends AbstractPanelView {

    /**
     * Used by the export stream sources to log skipped exports and export failures.
     */
    private static final Logger log = LoggerFactory.getLogger(ContextTypesDefinitionView.class);

    private static final long serialVersionUID = -399212705135533443L;

    /**
     * Prezenter.
     */
    private transient ContextTypesDefinitionPresenter presenter;

    /**
     * Edit-mode state for the one attribute row being edited: the DTO plus the two combo boxes
     * built for that row. Keeping the combos here lets the data type combo's listener reach the
     * persistence combo of the same row.
     */
    private static final class EditedAttributeComponentsEntry {

        /**
         * Fixed at construction. isCurrentlyEditedAttribute compares only this DTO's id with each
         * rendered row, so a fresh entry is needed to edit a different attribute.
         */
        private final ContextAttributeDto currentlyEditedAttribute;
        /**
         * Filled in by createTypeComponent when the edited row's type cell is rendered; null until
         * then.
         */
        private ComboBox<ContextDataTypeDecorator> dataTypeField;
        /**
         * Filled in by initGmoPersistentColumn; while it is still null, handleDataTypeFieldChange
         * skips resetting the persistence choices.
         */
        private ComboBox<ContextGmoPersistDecorator> gmoPersistField;

        EditedAttributeComponentsEntry(final ContextAttributeDto currentlyEditedAttribute) {
            this.currentlyEditedAttribute = currentlyEditedAttribute;
        }

        public ContextAttributeDto getCurrentlyEditedAttribute() {
            return currentlyEditedAttribute;
        }

        public ComboBox<ContextDataTypeDecorator> getDataTypeField() {
            return dataTypeField;
        }

        public ComboBox<ContextGmoPersistDecorator> getGmoPersistField() {
            return gmoPersistField;
        }

        public void setDataTypeField(final ComboBox<ContextDataTypeDecorator> dataTypeField) {
            this.dataTypeField = dataTypeField;
        }

        public void setGmoPersistField(final ComboBox<ContextGmoPersistDecorator> gmoPersistField) {
            this.gmoPersistField = gmoPersistField;
        }

        /**
         * Two entries are equal when the attribute and both combo references match pairwise. Each
         * pair is compared null-safe: two nulls match, but a null never matches a non-null.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof EditedAttributeComponentsEntry)) {
                return false;
            }
            final EditedAttributeComponentsEntry other = (EditedAttributeComponentsEntry) o;

            final Object currentlyEditedAttribute = getCurrentlyEditedAttribute();
            final Object otherCurrentlyEditedAttribute = other.getCurrentlyEditedAttribute();
            if (currentlyEditedAttribute == null ? otherCurrentlyEditedAttribute != null : !currentlyEditedAttribute.equals(otherCurrentlyEditedAttribute)) {
                return false;
            }

            final Object dataTypeFieldValue = getDataTypeField();
            final Object otherDataTypeFieldValue = other.getDataTypeField();
            if (dataTypeFieldValue == null ?
                    otherDataTypeFieldValue != null :
                    !dataTypeFieldValue.equals(otherDataTypeFieldValue)) {
                return false;
            }

            final Object gmoPersistFieldValue = getGmoPersistField();
            final Object otherGmoPersistFieldValue = other.getGmoPersistField();
            if (gmoPersistFieldValue == null ?
                    otherGmoPersistFieldValue != null :
                    !gmoPersistFieldValue.equals(otherGmoPersistFieldValue)) {
                return false;
            }

            return true;
        }

        /**
         * Each of the three values adds to the running result after multiplying by 59, and a null
         * counts as 43. With all three null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;

            final Object currentlyEditedAttribute = getCurrentlyEditedAttribute();
            result = result * PRIME + (currentlyEditedAttribute == null ? 43 : currentlyEditedAttribute.hashCode());

            final Object dataTypeFieldValue = getDataTypeField();
            result = result * PRIME + (dataTypeFieldValue == null ? 43 : dataTypeFieldValue.hashCode());

            final Object gmoPersistFieldValue = getGmoPersistField();
            result = result * PRIME + (gmoPersistFieldValue == null ? 43 : gmoPersistFieldValue.hashCode());
            return result;
        }
    }

    /**
     * Holds the types header row and, below it, the main split panel that takes the remaining
     * height.
     */
    private VerticalLayout mainLayout;
    private Grid<ContextTypeDto> typesGrid = null;
    /**
     * przycisk dodawania nowego atrybutu
     */
    private Button newAttributeTypeButton;
    /**
     * Backed by a mutable list that the presenter-facing methods edit in place before calling
     * refreshAll.
     */
    private Grid<ContextAttributeDto> attributesGrid = null;

    /**
     * Reprezentacja komponentów które uczestniczą w edycji rekordu.
     */
    private transient EditedAttributeComponentsEntry editedAttributeComponentsEntry;

    /**
     * Components are built eagerly here, but data is not requested until attach() calls
     * presenter.init().
     */
    ContextTypesDefinitionView(final ContextTypesDefinitionPresenter presenter) {
        super(Messages.message("context.model.title"));
        this.presenter = presenter;
        initComponents();
    }

    /**
     * The order of steps matters: the panel buttons come first, then the types header row is added
     * to mainLayout before the split panel, so the header sits above it. typesGrid and
     * attributesGrid must both exist before the split panels are constructed.
     */
    private void initComponents() {
        setSizeFull();
        this.mainLayout = new VerticalLayout();
        this.mainLayout.setSizeFull();

        createButtons();

        //dolny panel typow i kolumn
        final VerticalSplitPanel lowerPanel = new VerticalSplitPanel();
        // Creates typesGrid, which stays null until this runs, so it must precede the
        // VerticalSplitPanel constructor below.
        initTypesSection();
        initAttributesSection(lowerPanel);

        final VerticalSplitPanel mainSplitPanel = new VerticalSplitPanel(this.typesGrid, lowerPanel);
        mainSplitPanel.setSizeFull();
        this.mainLayout.addComponent(mainSplitPanel);
        // Ratio 1 gives the split panel all spare height, so the header row keeps only its natural
        // height.
        this.mainLayout.setExpandRatio(mainSplitPanel, 1f);
        this.addComponent(this.mainLayout);
    }

    private void initTypesSection() {
        final HorizontalLayout labelAndButtons = new HorizontalLayout();
        final Label sectionLabel = Labels.boldSectionLabel(Messages.message("context.model.label.classes"));
        labelAndButtons.addComponent(sectionLabel);
        labelAndButtons.setComponentAlignment(sectionLabel, Alignment.MIDDLE_LEFT);

        labelAndButtons.setSizeFull();
        // A height of -1 is Vaadin's undefined size, so after setSizeFull the row keeps full width
        // but its height follows its content.
        labelAndButtons.setHeight(-1, Sizeable.Unit.PIXELS);
        this.mainLayout.addComponent(labelAndButtons);

        this.typesGrid = Grids.nestedHyperonGrid();
        this.typesGrid.setSizeFull();
        this.typesGrid.setFooterVisible(false);
        this.typesGrid.setColumnReorderingAllowed(false);
        // The name cell is a component, so sorting needs an explicit comparator. The ::compare
        // reference adapts a plain Comparator to the grid's comparator type.
        this.typesGrid.addComponentColumn(this::getTypeName)
                .setCaption(Messages.message("common.column.name").toUpperCase())
                .setComparator(Comparator.comparing(AbstractModelElementDto::getName)::compare)
                .setWidth(200.0);

        this.typesGrid.addColumn(AbstractModelElementDto::getCreatedDate, new DatePresentationProvider())
                .setCaption(Messages.message("common.column.created").toUpperCase())
                .setComparator(Comparator.comparing(AbstractModelElementDto::getCreatedDate)::compare)
                .setWidth(180);

        // The cell shows the raw table name, while sorting goes through the NullSafe getter.
        this.typesGrid.addColumn(ContextTypeDto::getGmoTableName)
                .setCaption(Messages.message("context.model.column.gmoTableName").toUpperCase())
                .setComparator(Comparator.comparing(ContextTypeDto::getGmoTableNameNullSafe)::compare)
                .setWidth(200.0);

        this.typesGrid.addColumn(AbstractModelElementDto::getDescription)
                .setCaption(Messages.message("common.column.description").toUpperCase())
                .setComparator(Comparator.comparing(AbstractModelElementDto::getDescriptionNullSafe)::compare)
                .setExpandRatio(1);

        // Built per row from that row's DTO, so the rights check and the click targets belong to
        // that row.
        this.typesGrid.addComponentColumn(this::buildActionButtons)
                .setCaption(Messages.message("common.action"))
                .setWidth(100)
                .setStyleGenerator(abstractClassDto -> "v-align-center")
                .setSortable(false);

        // Clicking a row asks the presenter to show that type's attributes, passing only the type
        // id.
        this.typesGrid.addItemClickListener(event -> {
                    ContextTypesDefinitionView.this.presenter.showTypeAttributes(event.getItem().getId());
                }
        );
    }

    /**
     * Types flagged as the context model get a star icon; the export of the definition bundle
     * requires at least one such type. The layout's own click listener makes clicks on the label
     * lead to the same presenter call as a row click.
     */
    private VerticalLayout getTypeName(final ContextTypeDto typeData) {
        final VerticalLayout layout = Layouts.verticalLayoutWithoutSpacing();

        if (typeData.isContextModel()) {
            layout.addComponent(Labels.labelWithIcon(Icon.STAR, typeData.getName()));
        } else {
            layout.addComponent(new Label(typeData.getName()));
        }

        layout.addLayoutClickListener(event -> ContextTypesDefinitionView.this.presenter.showTypeAttributes(typeData.getId()));
        return layout;
    }

    /**
     * Edit opens a ContextTypeWindow on the row's own DTO. Remove asks for confirmation and calls
     * deleteDefinedType only when the dialog returns true. Both buttons are enabled or disabled by
     * the rights check made when the cell is built.
     */
    private HorizontalLayout buildActionButtons(final ContextTypeDto typeData) {
        final HorizontalLayout container = new HorizontalLayout();

        final Button editButton = GridButtons.createEditButton();
        editButton.addClickListener(event -> {
            final ContextTypeWindow editTypeWindow = new ContextTypeWindow(presenter, typeData);
            editTypeWindow.open();
        });
        editButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
        container.addComponent(editButton);

        final Button removeButton = GridButtons.createRemoveButton();
        removeButton.addClickListener(event ->
                ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.confirmDelete"),
                        Messages.message("context.model.typeDelete.popup.confirmationMessage"),
                        result -> {
                            if (result) {
                                presenter.deleteDefinedType(typeData);
                            }
                        }));
        removeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
        container.addComponent(removeButton);
        return container;
    }

    /**
     * Fixes the first part of the lower split at 40 px: the position, the minimum and the maximum
     * are all set to it, and the splitter is locked. The attributes header, built with the same
     * height, therefore fills that part exactly and cannot be resized.
     */
    private void initAttributesSection(final VerticalSplitPanel mainSplitLowerPanel) {
        final int splitPosition = 40;
        mainSplitLowerPanel.setSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
        mainSplitLowerPanel.setMaxSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
        mainSplitLowerPanel.setMinSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
        mainSplitLowerPanel.setStyleName("split-niewidzialny");
        //Blokada przesuwania split panelu:
        mainSplitLowerPanel.setLocked(true);

        // The same splitPosition value sets the header's height, so the header and the split
        // position stay in step.
        final HorizontalLayout innerSplitPanellUpperPart = buildFirstSection(splitPosition);
        mainSplitLowerPanel.setFirstComponent(innerSplitPanellUpperPart);
        buildAttributesGrid();
        mainSplitLowerPanel.setSecondComponent(this.attributesGrid);
    }

    private void buildAttributesGrid() {
        this.attributesGrid = Grids.nestedHyperonGrid();
        // Only selectAttribute selects a row, so attribute rows are picked through the action buttons
        // rather than by clicking.
        this.attributesGrid.setSizeFull();
        this.attributesGrid.setSelectionMode(Grid.SelectionMode.SINGLE).setUserSelectionAllowed(false);
        this.attributesGrid.setFooterVisible(false);
        this.attributesGrid.setColumnReorderingAllowed(false);
        // Starts with an empty ArrayList. getAttributesProvider casts back to ListDataProvider and
        // mutates this list, so the cast relies on this provider staying in place.
        this.attributesGrid.setDataProvider(new ListDataProvider<>(new ArrayList<>()));

        // nullsFirst puts attributes with a null name before named ones instead of failing the
        // comparison; the type and persistence columns below do the same.
        this.attributesGrid
                .addComponentColumn(this::createNameComponent)
                .setCaption(Messages.message("common.column.name").toUpperCase())
                .setStyleGenerator(AbstractAttributeView -> getAttributeCellStyle(AbstractAttributeView))
                .setComparator(Comparator.comparing(AbstractModelElementDto::getName, Comparator.nullsFirst(Comparator.naturalOrder()))::compare)
                .setWidth(200);

        this.attributesGrid
                .addComponentColumn(this::createTypeComponent)
                .setCaption(Messages.message("common.column.type").toUpperCase())
                .setStyleGenerator(AbstractAttributeView -> getAttributeCellStyle(AbstractAttributeView))
                .setComparator(Comparator.comparing(ContextAttributeDto::getDataType, Comparator.nullsFirst(Comparator.naturalOrder()))::compare)
                .setWidth(150);

        // Sorts by Boolean natural order, so single-valued attributes (false) come before
        // multi-valued ones (true).
        this.attributesGrid
                .addComponentColumn(this::createMultiValueComponent)
                .setCaption(Messages.message("common.column.multivalue").toUpperCase())
                .setStyleGenerator(AbstractAttributeView -> getAttributeCenterCellStyle(AbstractAttributeView))
                .setComparator(Comparator.comparing(ContextAttributeDto::isMultivalue)::compare)
                .setWidth(110);

        this.attributesGrid
                .addComponentColumn(this::initGmoPersistentColumn)
                .setCaption(Messages.message("context.model.column.gmoPersistent").toUpperCase())
                .setStyleGenerator(AbstractAttributeView -> getAttributeCellStyle(AbstractAttributeView))
                .setComparator(Comparator.comparing(ContextAttributeDto::getGmoPersistence, Comparator.nullsFirst(Comparator.naturalOrder()))::compare)
                .setWidth(180);

        this.attributesGrid
                .addComponentColumn(this::createGmoNameComponent)
                .setCaption(Messages.message("context.model.column.gmoColumnName").toUpperCase())
                .setStyleGenerator(AbstractAttributeView -> getAttributeCellStyle(AbstractAttributeView))
                .setComparator(Comparator.comparing(ContextAttributeDto::getGmoColumnNameNullSafe)::compare)
                .setWidth(200);

        this.attributesGrid
                .addComponentColumn(this::createDescriptionComponent)
                .setCaption(Messages.message("common.column.description").toUpperCase())
                .setStyleGenerator(AbstractAttributeView -> getAttributeCellStyle(AbstractAttributeView))
                .setComparator(Comparator.comparing(AbstractModelElementDto::getDescriptionNullSafe)::compare)
                .setExpandRatio(1);

        this.attributesGrid
                .addComponentColumn(this::createActionButtons)
                .setStyleGenerator(AbstractAttributeView -> "v-align-center")
                .setCaption(Messages.message("common.action"))
                .setSortable(false)
                .setWidth(140);
    }

    /**
     * Only the edited row gets the highlighting style; other rows get null, meaning no extra
     * style.
     */
    private String getAttributeCellStyle(final ContextAttributeDto dto) {
        return isCurrentlyEditedAttribute(dto) ? "editable-child" : null;
    }

    private String getAttributeCenterCellStyle(final ContextAttributeDto dto) {
        return isCurrentlyEditedAttribute(dto) ? "v-align-center" : null;
    }

    /**
     * Renders three cases: the edited row gets save and cancel; when no row is in edit mode, a row
     * gets settings, edit and remove; when another row is being edited, the container stays empty,
     * so only one edit runs at a time.
     */
    private HorizontalLayout createActionButtons(final ContextAttributeDto attr) {
        final HorizontalLayout container = new HorizontalLayout();

        if (isCurrentlyEditedAttribute(attr)) {
            final Button save = getSaveButton(attr);
            container.addComponent(save);
            final Button cancel = getCancelButton(attr);
            container.addComponent(cancel);
        } else if (this.editedAttributeComponentsEntry == null) {
            // The settings button appears only when the data type is present and defined by
            // TordeTra. A null data type never shows it.
            if (isSimpleType(attr)) {
                final Button changeAttributeButton = createSettingsButton(attr);
                container.addComponent(changeAttributeButton);
            }
            createEditButton(attr, container);
            final Button removeAttributeButton = createRemoveButton(attr);
            container.addComponent(removeAttributeButton);
            removeAttributeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
        }
        return container;

    }

    /**
     * The delete goes to the presenter only after the confirmation dialog returns true; removing
     * the row from the grid is left to attributeRemoved.
     */
    private Button createRemoveButton(final ContextAttributeDto attr) {
        final Button removeAttributeButton = GridButtons.createRemoveButton();
        removeAttributeButton.addClickListener(event -> {
            ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.confirmDelete"),
                    Messages.message("context.model.attributeDelete.popup.confirmationMessage"),
                    result -> {
                        if (result) {
                            presenter.deleteAttribute(attr);
                        }
                    });
        });
        return removeAttributeButton;
    }

    /**
     * Adds the button to the given container itself rather than returning it. A click switches the
     * row into edit mode through startEditAttribute.
     */
    private void createEditButton(final ContextAttributeDto attr, final HorizontalLayout container) {
        final Button editAttributeButton = GridButtons.createEditButton();
        editAttributeButton.addClickListener(r -> {
            startEditAttribute(attr);
        });
        container.addComponent(editAttributeButton);
        editAttributeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
    }

    /**
     * Opens the properties window by attribute id, so it works from the stored attribute rather
     * than this DTO instance.
     */
    private Button createSettingsButton(final ContextAttributeDto attr) {
        final Button changeAttributeButton = Buttons.linkButton(Icon.SETTINGS);
        changeAttributeButton.setDescription(Messages.message("common.change"));
        changeAttributeButton.addClickListener(r -> {
            final ContextAttributePropertiesWindow propertiesWindow = new ContextAttributePropertiesWindow(attr.getId(), presenter);
            propertiesWindow.open();
        });
        changeAttributeButton.setEnabled(UserRoleChecker.hasParamWriteAndGuiEditionRights());
        return changeAttributeButton;
    }

    private boolean isSimpleType(final ContextAttributeDto attr) {
        return attr.getDataType() != null && attr.getDataType().isDefinedByTordeTra();
    }

    /**
     * In edit mode, typing writes straight into the DTO in the list. A cancel of a stored
     * attribute therefore has to replace the DTO with a reloaded copy to undo the typing.
     */
    private AbstractComponent createDescriptionComponent(final ContextAttributeDto attr) {
        String value = attr.getDescription();
        if (isCurrentlyEditedAttribute(attr)) {
            final TextField textField = getTextField(value);
            textField.addValueChangeListener(e -> attr.setDescription(e.getValue()));
            return textField;
        } else {
            return new Label(value);
        }
    }

    /**
     * Same pattern as the description: the editor writes into the DTO, and otherwise a label shows
     * the raw column name.
     */
    private AbstractComponent createGmoNameComponent(final ContextAttributeDto attr) {
        final String gmoColumnName = attr.getGmoColumnName();
        if (isCurrentlyEditedAttribute(attr)) {
            final TextField textField = getTextField(gmoColumnName);
            textField.addValueChangeListener(e -> attr.setGmoColumnName(e.getValue()));
            return textField;
        } else {
            return new Label(gmoColumnName);
        }
    }

    /**
     * The name editor writes into the DTO on each value change. Without an edit, the name is shown
     * as a plain label.
     */
    private AbstractComponent createNameComponent(final ContextAttributeDto attr) {
        if (isCurrentlyEditedAttribute(attr)) {
            final TextField textField = getTextField(attr.getName());
            textField.addValueChangeListener(event -> attr.setName(event.getValue()));
            return textField;
        } else {
            return new Label(attr.getName());
        }
    }

    /**
     * Outside edit mode the flag is shown through the yes/no message keys instead of a checkbox.
     */
    private AbstractComponent createMultiValueComponent(final ContextAttributeDto attr) {
        if (isCurrentlyEditedAttribute(attr)) {
            final CheckBox multiValueCheck = new CheckBox();
            multiValueCheck.setValue(attr.isMultivalue());
            multiValueCheck.addValueChangeListener(event -> {
                attr.setMultivalue(event.getValue());
            });
            return multiValueCheck;
        } else {
            return new Label(attr.isMultivalue() ? Messages.message("common.capital.yes") : Messages.message("common.capital.no"));
        }
    }

    /**
     * Offers the presenter's available data types and preselects the attribute's current type
     * wrapped in a new decorator. Empty selection is not allowed, so the user cannot clear the
     * type once one is chosen.
     */
    private AbstractComponent createTypeComponent(final ContextAttributeDto attr) {
        if (isCurrentlyEditedAttribute(attr)) {
            final ComboBox<ContextDataTypeDecorator> dataTypeField = new ComboBox<>();

            dataTypeField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            dataTypeField.setItems(this.presenter.getAvailableDataTypes());
            dataTypeField.setItemCaptionGenerator(ContextDataTypeDecorator::getName);
            dataTypeField.setItemIconGenerator(ContextDataTypeDecorator::getIcon);
            dataTypeField.setEmptySelectionAllowed(false);
            final ContextDataTypeDto type = attr.getDataType();

            if (type != null) {
                final ContextDataTypeDecorator decorator = new ContextDataTypeDecorator(type);
                dataTypeField.setValue(decorator);
            }

            dataTypeField.addValueChangeListener(event -> handleDataTypeFieldChange(attr, event));
            // Registers the combo on the edit entry. isCurrentlyEditedAttribute returning true
            // guarantees that the entry is non-null here.
            this.editedAttributeComponentsEntry.setDataTypeField(dataTypeField);
            return dataTypeField;
        } else {
            final ContextDataTypeDto type = attr.getDataType();
            // An attribute without a data type shows an empty label.
            final String typeName = type == null ? "" : type.getName();
            return new Label(typeName);
        }
    }

    /**
     * Stores the chosen type on the DTO, then resets the persistence combo to match it. For
     * example, picking a type for which attr.isSimpleType() is true offers NO, GENERIC and
     * DB_COLUMN; any other type offers NO and YES. The value is reset to NO, which is in both
     * lists, so a previous DB_COLUMN choice cannot survive a switch to a list without it.
     */
    private void handleDataTypeFieldChange(
            final ContextAttributeDto attr,
            final HasValue.ValueChangeEvent<ContextDataTypeDecorator> event) {
        attr.setDataType(event.getValue().getInstance());

        final ComboBox<ContextGmoPersistDecorator> gmoPersistField = this.editedAttributeComponentsEntry.getGmoPersistField();

        if (gmoPersistField != null) {
            gmoPersistField.setItems(initGmoPersistenceContainer(attr.isSimpleType()));
            gmoPersistField.setValue(new ContextGmoPersistDecorator(SandboxAttrGmoPersistence.NO));
        }
    }

    /**
     * A null value is skipped because a Vaadin 8 text field rejects setValue(null); the field then
     * starts empty.
     */
    private TextField getTextField(final String value) {
        final TextField textField = new TrimTextField();
        textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if (value != null) {
            textField.setValue(value);
        }
        return textField;
    }

    /**
     * Cancelling a new row removes the placeholder. Cancelling a stored attribute asks the
     * presenter for a reloaded copy and puts it in place of the DTO that the editors have changed.
     */
    private Button getCancelButton(final ContextAttributeDto attributeData) {
        final Button cancel = GridButtons.createCancelButton();
        cancel.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        cancel.addClickListener(event -> {
            if (attributeData.isNew()) {
                cancelNewEditAttribute();
            } else {
                final ContextAttributeDto restoredData = presenter.reloadAttributeData(attributeData.getId(), attributeData);
                cancelEditAttribute(restoredData);
            }
        });
        return cancel;

    }

    /**
     * Hands the DTO as changed by the editors to the presenter. The view leaves edit mode only
     * when a later callback such as attributeDefined or attributeModified clears it.
     */
    private Button getSaveButton(final ContextAttributeDto attributeData) {
        final Button save = GridButtons.createSaveButton();
        save.addClickListener(clickEvent -> presenter.saveAttribute(attributeData));
        save.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return save;
    }

    /**
     * Builds the 40 px header of the attributes part: a label on the left and the add-attribute
     * button on the right.
     */
    private HorizontalLayout buildFirstSection(final int splitPosition) {
        final HorizontalLayout innerSplitPanelUpperPart = new HorizontalLayout();
        final Label sectionLabel = Labels.boldSectionLabel(Messages.message("context.model.label.attributes"));
        innerSplitPanelUpperPart.addComponent(sectionLabel);
        innerSplitPanelUpperPart.setComponentAlignment(sectionLabel, Alignment.MIDDLE_LEFT);

        this.newAttributeTypeButton = CommonButtons.createAddButton(
                Messages.message("context.model.label.attribute.new"),
                clickEvent -> newAttributeClicked());
        // Disabled until showDefinedAttributes receives a non-null collection, so no attribute can
        // be added before a type's attributes are shown.
        this.newAttributeTypeButton.setEnabled(false);
        innerSplitPanelUpperPart.addComponent(this.newAttributeTypeButton);
        innerSplitPanelUpperPart.setComponentAlignment(this.newAttributeTypeButton, Alignment.MIDDLE_RIGHT);

        innerSplitPanelUpperPart.setSizeFull();
        innerSplitPanelUpperPart.setHeight(splitPosition, Sizeable.Unit.PIXELS);

        return innerSplitPanelUpperPart;
    }

    /**
     * Needs a selected type, otherwise it shows a warning. It adds a placeholder attribute tied to
     * that type and puts it straight into edit mode.
     */
    private void newAttributeClicked() {
        if (this.typesGrid.getSelectedItems().isEmpty()) {
            Warnings.showWarning(Messages.message("context.model.title.error.type"), Messages.message("context.model.message.error.type"));
        } else {
            final ContextTypeDto selectedType = this.typesGrid.getSelectedItems().iterator().next();
            // NEW_ID marks the placeholder: cancelNewEditAttribute and attributeDefined find it by
            // this id, and isNew() drives the cancel path.
            final ContextAttributeDto attributeData = new ContextAttributeDto(AbstractModelElementDto.NEW_ID, new Date(), new Date());
            attributeData.setContainingTypeId(selectedType.getId());
            // An open edit of a stored attribute is cancelled first, so its in-place edits are
            // dropped by reloading it.
            if (this.editedAttributeComponentsEntry != null
                    && !this.editedAttributeComponentsEntry.getCurrentlyEditedAttribute().isNew()) {
                final ContextAttributeDto edited = this.editedAttributeComponentsEntry.getCurrentlyEditedAttribute();
                cancelEditAttribute(presenter.reloadAttributeData(edited.getId(), edited));
            }
            this.editedAttributeComponentsEntry = new EditedAttributeComponentsEntry(attributeData);

            // Adding to the backing list and then calling refreshAll makes the grid render the
            // placeholder with its editors.
            getAttributesProvider().getItems().add(attributeData);
            getAttributesProvider().refreshAll();
        }
    }

    @Override
    public void attach() {
        super.attach();
        this.presenter.init();
    }

    /**
     * In edit mode, the choices are filled only when the attribute already has a data type;
     * otherwise the combo stays empty until handleDataTypeFieldChange fills it. Outside edit mode,
     * the enum value is shown through its message.
     */
    private AbstractComponent initGmoPersistentColumn(final ContextAttributeDto attributeData) {
        if (this.isCurrentlyEditedAttribute(attributeData)) {
            final ComboBox<ContextGmoPersistDecorator> combo = new ComboBox<>();
            combo.setWidth(100, Sizeable.Unit.PERCENTAGE);
            combo.setItemCaptionGenerator(ContextGmoPersistDecorator::getCaption);
            combo.setEmptySelectionAllowed(false);
            if (attributeData.getDataType() != null) {
                combo.setItems(this.initGmoPersistenceContainer(attributeData.isSimpleType()));
            }
            final SandboxAttrGmoPersistence value = attributeData.getGmoPersistence();
            if (value != null) {
                combo.setValue(new ContextGmoPersistDecorator(value));
            }
            // A null selection is ignored, so the DTO keeps its last non-null persistence value.
            combo.addValueChangeListener(event -> {
                final ContextGmoPersistDecorator item = event.getValue();
                if (item != null) {
                    attributeData.setGmoPersistence(item.getInstance());
                }
            });
            this.editedAttributeComponentsEntry.setGmoPersistField(combo);
            return combo;
        } else {
            return new Label(Messages.enumMessage(attributeData.getGmoPersistence()));
        }
    }

    /**
     * Returns a fixed, non-resizable list of newly built decorators on each call: three choices
     * for simple types and two otherwise.
     */
    private List<ContextGmoPersistDecorator> initGmoPersistenceContainer(final boolean simpleType) {
        if (simpleType) {
            return Arrays.asList(
                    new ContextGmoPersistDecorator(SandboxAttrGmoPersistence.NO),
                    new ContextGmoPersistDecorator(SandboxAttrGmoPersistence.GENERIC),
                    new ContextGmoPersistDecorator(SandboxAttrGmoPersistence.DB_COLUMN)
            );
        } else {
            return Arrays.asList(
                    new ContextGmoPersistDecorator(SandboxAttrGmoPersistence.NO),
                    new ContextGmoPersistDecorator(SandboxAttrGmoPersistence.YES)
            );
        }
    }

    /**
     * Matches by id only, so the editors stay on the row after the list is rebuilt with a reloaded
     * copy of the same id. A new placeholder matches through NEW_ID.
     */
    private boolean isCurrentlyEditedAttribute(final ContextAttributeDto attributeData) {
        return (this.editedAttributeComponentsEntry != null) && (attributeData.getId().equals(this.editedAttributeComponentsEntry.getCurrentlyEditedAttribute().getId()));
    }

    /**
     * Replaces any earlier entry and re-renders all rows, so the combos of a previous edit are no
     * longer referenced.
     */
    private void startEditAttribute(final ContextAttributeDto attributeData) {
        this.editedAttributeComponentsEntry = new EditedAttributeComponentsEntry(attributeData);
        this.attributesGrid.getDataProvider().refreshAll();
    }

    /**
     * Leaves edit mode first, then removes every item with NEW_ID and re-renders the rows.
     */
    private void cancelNewEditAttribute() {
        clearEditedAttribute();
        getAttributesProvider().getItems().removeIf(item -> AbstractModelElementDto.NEW_ID.equals(item.getId()));
        this.attributesGrid.getDataProvider().refreshAll();
    }

    /**
     * Requires an active edit entry whose DTO is in the list. The lookup uses the DTO's equals,
     * and the restored copy takes its place.
     */
    private void cancelEditAttribute(final ContextAttributeDto restoredAttribute) {
        final List<ContextAttributeDto> items = (List<ContextAttributeDto>) getAttributesProvider().getItems();
        final int elementIndex = items.indexOf(this.editedAttributeComponentsEntry.getCurrentlyEditedAttribute());
        items.set(elementIndex, restoredAttribute);
        // Cleared only after the index lookup, which reads the edit entry.
        clearEditedAttribute();
        this.attributesGrid.getDataProvider().refreshAll();
    }

    private void clearEditedAttribute() {
        this.editedAttributeComponentsEntry = null;
    }

    /**
     * Empties the attribute list in place; the null check guards against a grid without a data
     * provider.
     */
    void resetView() {
        if (null != getAttributesProvider()) {
            getAttributesProvider().getItems().clear();
        }
    }

    /**
     * Wraps the given collection in a new provider, and the grid uses that collection as its
     * backing store. showDefinedType, hasNoTypes and hasNoRootType cast to ListDataProvider, so
     * they depend on this provider being set.
     */
    void showDefinedTypes(final Collection<ContextTypeDto> types) {
        final ListDataProvider<ContextTypeDto> typesProvider = new ListDataProvider<>(types);
        this.typesGrid.setDataProvider(typesProvider);
    }

    /**
     * Always leaves edit mode and empties the list. A non-null collection is copied in and enables
     * the add button by the studio modification right, with a tooltip when enabled. A null
     * collection leaves the list empty and the button as it was.
     */
    void showDefinedAttributes(final Collection<ContextAttributeDto> attributes) {
        clearEditedAttribute();
        getAttributesProvider().getItems().clear();
        if (attributes != null) {
            getAttributesProvider().getItems().addAll(attributes);
            this.newAttributeTypeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.HYPERON_STUDIO_MODIFICATION));

            if (this.newAttributeTypeButton.isEnabled()) {
                this.newAttributeTypeButton.setDescription(Messages.message("context.model.description.attribute.new"));
            }
        }
        this.attributesGrid.getDataProvider().refreshAll();
    }

    /**
     * Adds the type to the backing collection, registers a listener that selects it when the types
     * provider next fires a change, and empties the attribute list.
     */
    void showDefinedType(final ContextTypeDto typeData) {
        ((ListDataProvider<ContextTypeDto>) this.typesGrid.getDataProvider()).getItems().add(typeData);
        this.typesGrid.getDataProvider().addDataProviderListener(event -> ContextTypesDefinitionView.this.typesGrid.select(typeData));
        getAttributesProvider().getItems().clear();
    }

    /**
     * Valid because buildAttributesGrid installs a ListDataProvider.
     */
    @SuppressWarnings("unchecked")
    private ListDataProvider<ContextAttributeDto> getAttributesProvider() {
        return (ListDataProvider<ContextAttributeDto>) this.attributesGrid.getDataProvider();
    }

    void selectType(final int typeId) {
        selectTypeWithItsAttributes(typeId);
    }

    /**
     * Shows the type's attributes first, then selects the matching attribute in whatever the list
     * holds once showTypeAttributes returns. When no id matches, nothing is selected.
     */
    void selectAttribute(final int typeId, final int attributeId) {
        final Integer wrappedId = attributeId;

        selectTypeWithItsAttributes(typeId);

        getAttributesProvider().getItems().stream().filter(attributeDto -> attributeDto.getId().equals(wrappedId)).findFirst()
                .ifPresent(this.attributesGrid::select);
    }

    /**
     * Selects the type row when its id is in the grid, but asks the presenter for that type's
     * attributes even when no row matches.
     */
    private void selectTypeWithItsAttributes(final int typeId) {
        final Integer wrapperTypeId = typeId;
        ((ListDataProvider<ContextTypeDto>) this.typesGrid.getDataProvider()).getItems().stream()
                .filter(type -> Objects.equals(type.getId(), wrapperTypeId)).findFirst()
                .ifPresent(type -> this.typesGrid.select(type));
        this.presenter.showTypeAttributes(typeId);
    }

    /**
     * Leaves edit mode and rebuilds the list from presenter.getAttributesFor, so every row shows
     * fresh data.
     */
    void attributeModified(final int typeId) {
        clearEditedAttribute();
        getAttributesProvider().getItems().clear();
        getAttributesProvider().getItems().addAll(this.presenter.getAttributesFor(typeId));
        getAttributesProvider().refreshAll();
    }

    /**
     * Removes by id rather than by equals, then refreshes. The edit state is not touched.
     */
    void attributeRemoved(final ContextAttributeDto attributeData) {
        getAttributesProvider().getItems().removeIf(attr -> attr.getId().equals(attributeData.getId()));
        getAttributesProvider().refreshAll();
    }

    /**
     * Leaves edit mode, swaps the NEW_ID placeholder for the given DTO, and refreshes.
     */
    void attributeDefined(final ContextAttributeDto attributeData) {
        clearEditedAttribute();
        getAttributesProvider().getItems().removeIf(attr -> attr.getId().equals(AbstractModelElementDto.NEW_ID));
        getAttributesProvider().getItems().add(attributeData);
        getAttributesProvider().refreshAll();
    }

    /**
     * Registers the five panel buttons first and calls buildButtons only after all of them are
     * added.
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
     * Opens a ContextTypeWindow on a new empty ContextTypeDto; the type itself is created through
     * the presenter.
     */
    private Button createNewTagButton() {
        final Button newTypeButton = PanelButtons.createAddButton((clickEvent) -> {
            final ContextTypeWindow contextTypeWindow = new ContextTypeWindow(this.presenter, new ContextTypeDto());
            contextTypeWindow.open();
        }, Messages.message("context.model.label.type.new"));
        newTypeButton.setWidth("120px");
        newTypeButton.setEnabled(hasWriteAndHyperonStudioModificationRights());

        return newTypeButton;
    }

    /**
     * One click does two things: the listener warns when there are no types, and the attached
     * FileDownloader fetches the file from GeneratedFileResource. That resource returns no stream
     * for an empty type list. This button is not gated by rights.
     */
    private Button createExportButton() {
        final Button exportButton = PanelButtons.createExportButtonWithoutShortcuts(Messages.message("common.export"));
        exportButton.addClickListener((clickEvent) -> exportButtonAction());
        final FileDownloader fileDownloader = new GeneratedFileDownloader(new GeneratedFileResource());
        fileDownloader.extend(exportButton);

        return exportButton;
    }

    /**
     * One upload listener is created per view and reused by every importer window opened from this
     * button.
     */
    private Button createImportButton() {
        UploadContextListener uploadListener = new UploadContextListener(this.presenter);
        final Button importButton = PanelButtons.createImportButtonWithBasicStyle(clickEvent -> importButtonAction(uploadListener));
        importButton.setEnabled(hasWriteAndHyperonStudioModificationRights());

        return importButton;
    }

    /**
     * Works like the data import, but with the definition upload listener and the definition
     * importer window.
     */
    private Button createImportDefButton() {
        UploadContextDefListener uploadDefListener = new UploadContextDefListener(this.presenter);
        final Button importDefButton = PanelButtons.createImportButtonWithTwoModifiersKeys(Messages.message("context.model.label.type.def.import"), clickEvent -> importDefButtonAction(uploadDefListener));
        importDefButton.setDescription(Messages.message("context.model.label.type.def.import.description"));
        importDefButton.setEnabled(hasWriteAndHyperonStudioModificationRights());

        return importDefButton;
    }

    /**
     * Works like the data export, but is gated by rights and downloads the definition bundle from
     * GeneratedGmoDefFileResource.
     */
    private Button createExportDefButton() {
        final Button exportDefButton = PanelButtons.createExportButtonWithoutShortcuts(Messages.message("context.model.label.type.def.export"));
        exportDefButton.setDescription(Messages.message("context.model.label.type.def.export.description"));
        exportDefButton.setEnabled(hasWriteAndHyperonStudioModificationRights());
        exportDefButton.addClickListener(clickEvent -> exportDefButtonAction());

        final FileDownloader gmoDefDownloader = new GeneratedFileDownloader(new GeneratedGmoDefFileResource());
        gmoDefDownloader.extend(exportDefButton);

        return exportDefButton;
    }

    /**
     * Shows only the warning; the download path makes the same root-type check on its own.
     */
    private void exportDefButtonAction() {
        if (hasNoRootType()) {
            Notification.show(Messages.message("context.model.export.no.root.error"), Notification.Type.WARNING_MESSAGE);
        }
    }

    private void importDefButtonAction(UploadContextDefListener uploadDefListener) {
        final FileContextDefImporterWindow importerView = new FileContextDefImporterWindow(uploadDefListener);
        importerView.open();
    }

    private void importButtonAction(UploadContextListener uploadListener) {
        final FileContextExcelImporterWindow importerView = new FileContextExcelImporterWindow(this.presenter, uploadListener);
        importerView.open();
    }

    /**
     * Shows only the warning; the download path makes the same empty check on its own.
     */
    private void exportButtonAction() {
        if (hasNoTypes()) {
            Notification.show(pl.dormezo.mpp.utils.Messages.message("context.model.export.empty.error"), Notification.Type.WARNING_MESSAGE);
        }
    }

    /**
     * Requires both the PAR_W right, looked up by its enum name, and the studio modification
     * right.
     */
    private boolean hasWriteAndHyperonStudioModificationRights() {
        return UserRoleChecker.hasRight(SystemRights.PAR_W.name()) && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    private boolean hasNoTypes() {
        return ((ListDataProvider<ContextTypeDto>) this.typesGrid.getDataProvider()).getItems().isEmpty();
    }

    /**
     * A root type is any type with isContextModel(). For example, two types where neither is
     * flagged gives true.
     */
    private boolean hasNoRootType() {
        return !((ListDataProvider<ContextTypeDto>) this.typesGrid.getDataProvider()).getItems().stream().filter(ContextTypeDto::isContextModel).findAny().isPresent();
    }

    /**
     * Builds its StreamResource with an empty file name and sets the real name on each request, so
     * the name reflects the profile code current at download time.
     */
    public static class GeneratedFileDownloader extends FileDownloader {
        private static final long serialVersionUID = -9169255461350676793L;

        private GeneratedFileResource generatedFileResource;

        GeneratedFileDownloader(final GeneratedFileResource resource) {
            super(new StreamResource(resource, ""));
            this.generatedFileResource = resource;
        }

        @Override
        public boolean handleConnectorRequest(final VaadinRequest request, final VaadinResponse response, final String path) throws IOException {
            getResource().setFilename(this.generatedFileResource.generateFileName());
            return super.handleConnectorRequest(request, response, path);
        }

        private StreamResource getResource() {
            // "dl" is the resource key that FileDownloader uses for the file it serves.
            return (StreamResource) super.getResource("dl");
        }
    }

    /**
     * A non-static inner class, so the stream reads the enclosing view's types grid and presenter.
     */
    public class GeneratedFileResource implements StreamResource.StreamSource {
        private static final long serialVersionUID = -2367155829031705147L;

        public String generateFileName() {
            return FileName.get("context", presenter.getCurrentProfileCode(), "xlsx");
        }

        /**
         * Returns null when there are no types. Otherwise the presenter writes the whole export
         * into a memory buffer, which is returned as a stream; an IOException is logged and also
         * gives null.
         */
        public InputStream getStream() {
            if (hasNoTypes()) {
                log.debug("no context to export, skipping export");
                return null;
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                presenter.export(baos);
            } catch (IOException e) {
                log.error("Context export error: " + e.getMessage(), e);
                return null;
            }
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

    /**
     * Reuses the downloader wiring of GeneratedFileResource, but changes the file name and the
     * content to the definition bundle.
     */
    public class GeneratedGmoDefFileResource extends GeneratedFileResource {

        private static final long serialVersionUID = -94526031548759742L;

        /**
         * Tworzy zasób pliku do pobrania.
         */
        public GeneratedGmoDefFileResource() {
            super();
        }

        /**
         * Generuje nazwę pliku.
         *
         * @return nazwa pliku
         */
        @Override
        public String generateFileName() {
            return FileName.get("bundle.def", presenter.getCurrentProfileCode(), "txt");
        }

        /**
         * Generuje treść pliku.
         *
         * @return strumień z treścią pliku
         */
        @Override
        public InputStream getStream() {

            // Returns no stream when no type is flagged as the context model.
            if (hasNoRootType()) {
                log.debug("no root context selected, skipping export");
                return null;
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                presenter.exportGmoBundleDef(baos);
            } catch (IOException e) {
                log.error("Failed to export GMO bundle definition: " + e.getMessage(), e);
            }
            // Unlike the parent, this path logs an IOException and still returns the bytes written
            // up to that point.
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }
}
