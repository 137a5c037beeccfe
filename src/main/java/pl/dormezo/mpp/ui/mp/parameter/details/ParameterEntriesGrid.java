/*
 * Shows a parameter's entries in a lazily loaded Vaadin grid, with an ordinal "LP" column, one
 * column per parameter level and, in edit mode, an action column. Rows and row counts come from
 * the view's fetchEntries and countAllEntries, each filtered by the current values of
 * levelToFilterMapping. filterChanged rewrites that map and refreshes the data provider. In edit
 * mode each cell is a trimmed text field bound to the row DTO that sends valid edits to the view
 * on blur; otherwise cells are labels, with cascade values clickable and long values cut short
 * behind a preview popup. The constructor must add columns before applying styles and filters,
 * because both look columns up by their ids.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.data.Binder;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeButton;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.parameter.filter.json.LevelInfo;
import pl.dormezo.hyperon.parameter.filter.json.LevelValue;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.hyperon.ui.component.v8.TrimTextField;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.filter.component.FilterComponentUtils;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.parameter.slave.ParameterLevelsUtil;
import pl.dormezo.mpp.utils.validation.ParameterEntryValidator;

class ParameterEntriesGrid extends FilterGrid<EntryListingDto> implements FilterComponentGroup.FilterGroupListener {

    private static final long serialVersionUID = 7066026015861331037L;

    /**
     * Maximum value length for the first four level columns (index below 4); LEVEL_LENGTH_LONG
     * applies to the rest, and both are enforced only for levels with string length validation.
     */
    private static final int LEVEL_LENGTH_SHORT = 500;
    private static final int LEVEL_LENGTH_LONG = 2000;
    /**
     * Column id of the remove/copy action column, which exists only when entries are being edited.
     */
    private static final String ADDITIONAL_ACTION = "$remove$";
    private static final String LP_COLUMN_KEY = "$lp$";
    private static final String LP_COLUMN_CAPTION = "LP";

    /**
     * Tooltip is shown when value has length in range: TOOLTIP_START_WIDTH - TOOLTIP_END_WIDTH
     */
    private static final int TOOLTIP_START_WIDTH = 10;
    private static final int TOOLTIP_END_WIDTH = 200;

    private static final int VISIBLE_ROWS_LIMIT = 20;
    private static final String TOOLTIP_PROPERTY_TYPE = "string";

    //Extra half row added to the grid height
    private static final double UX_MARGIN_ROW_HEIGHT = 0.5;

    /**
     * Display length above which a value gets the ellipsis popup; 50 is kept for 5 to 7 level
     * columns, and calculateLengthLimit changes it to 100 for fewer and 25 for eight or more.
     */
    private int lengthLimit = 50;

    private transient ParameterDetailsView view;

    private transient ParameterEntryValidator validator;
    /**
     * Code of the first output level; cells in that column get the "entry-grid-level-cell-out"
     * style.
     */
    private String firstOutProperty;
    /**
     * Number of levels, which sets lengthLimit and the field/button expand ratios.
     */
    private int howManyColumns = 0;
    /**
     * Next ordinal to hand out in the LP column.
     */
    private int counter = 1;
    private boolean editMode;

    private transient Map<String, PropertyFilterable<?>> levelToFilterMapping = new HashMap<>();
    /**
     * Maps an entry's entity id to its LP number, assigned the first time the row is rendered, so
     * numbers follow render order and stay the same across refreshes because this class never
     * clears the map.
     */
    private transient Map<Integer, Integer> entityIdToRowIdMapping = new HashMap<>();


    ParameterEntriesGrid(ParameterDetailsView view) {
        Grid<EntryListingDto> gridComponent = getGridComponent();
        gridComponent.setWidth(100, Sizeable.Unit.PERCENTAGE);
        final ParameterDto parameter = view.getParameter();

        this.view = view;
        this.validator = new ParameterEntryValidator(parameter, view.getDictionaries());

        gridComponent.addStyleName("entry-grid");

        // Captured once here for cell styles, while createLevelComponent asks the view again on
        // every cell render.
        editMode = view.areEntriesEdited();
        addColumns(parameter);
        setEditionModeSettings();
        addEntryFilters(parameter.getAllLevels());

        // The fetch callback ignores sort orders, since every column is unsortable; the count
        // callback also resizes the grid, so each refresh that recounts rows adjusts the height.
        gridComponent.setDataProvider(
                (sortOrders, offset, limit) -> view
                        .fetchEntries(offset, limit, levelToFilterMapping.values()),
                () -> {
                    int entriesCount = view.countAllEntries(levelToFilterMapping.values());
                    setGridHeightBasedOnRows(entriesCount);
                    return entriesCount;
                }
        );
    }

    /**
     * Sets the grid height in rows: 0 entries gives half a row, 7 gives 7 rows, and 20 or more
     * give 20.5 rows with the rest reached by scrolling.
     */
    private void setGridHeightBasedOnRows(int entriesCount) {
        Grid<EntryListingDto> gridComponent = getGridComponent();

        if (entriesCount == 0) {
            gridComponent.setHeightByRows(UX_MARGIN_ROW_HEIGHT);
        } else if (entriesCount < VISIBLE_ROWS_LIMIT && entriesCount > 0) {
            gridComponent.setHeightByRows(entriesCount);
        } else {
            gridComponent.setHeightByRows(VISIBLE_ROWS_LIMIT + UX_MARGIN_ROW_HEIGHT);
        }
    }


    /**
     * Builds the LP column, one component column per level in level order, and the action column
     * in edit mode, then derives lengthLimit from the level count.
     */
    private void addColumns(ParameterDto parameter) {
        firstOutProperty = null;

        List<ParameterLevelDto> levels = parameter.getAllLevels();
        howManyColumns = levels.size();
        Grid<EntryListingDto> gridComponent = getGridComponent();

        // Values come from entityIdToRowIdMapping, so an entity seen before keeps its number and a
        // new one takes counter and advances it.
        gridComponent.addColumn(
                item -> {
                    if (entityIdToRowIdMapping.containsKey(item.getEntityId())) {
                        return entityIdToRowIdMapping.get(item.getEntityId());
                    } else {
                        entityIdToRowIdMapping.put(item.getEntityId(), counter++);
                        return entityIdToRowIdMapping.get(item.getEntityId());
                    }
                })
                .setStyleGenerator(item -> "v-align-center")
                .setSortable(false)
                .setCaption(LP_COLUMN_CAPTION)
                .setMinimumWidthFromContent(true)
                .setId(LP_COLUMN_KEY);

        for (int i = 0; i < levels.size(); i++) {
            ParameterLevelDto level = levels.get(i);
            // Column id built from the level code and its input/output kind; the same id is used
            // for the header cell and the filter configuration.
            String uniqueCode = ParameterLevelsUtil.getUniqueLevelCode(level.getCode(), level instanceof InputLevelDto);

            if (level instanceof OutputLevelDto && firstOutProperty == null) {
                firstOutProperty = level.getCode();
            }

            // Copied to an effectively final variable for the lambdas; it is the level's position
            // both in the level list and in the DTO's values.
            int index = i;
            gridComponent.addComponentColumn(
                    item -> createLevelComponent(item,
                            index,
                            index < 4 ? LEVEL_LENGTH_SHORT : LEVEL_LENGTH_LONG, level.isStringLengthValidation())
            )
                    .setDescriptionGenerator(
                            item -> getDescriptor(level, index, item))
                    .setStyleGenerator(
                            item -> getCellStyle(level, index, item))
                    .setSortable(false)
                    .setExpandRatio(1)
                    .setId(uniqueCode);

            // The header cell gets a component showing the upper-cased label and an IN/OUT marker
            // instead of a plain caption.
            HorizontalLayout headerTitle = buildHeaderTitle(level);
            gridComponent.getDefaultHeaderRow().getCell(uniqueCode).setComponent(headerTitle);
        }

        if (view.areEntriesEdited()) {
            gridComponent
                    .addComponentColumn(this::buildActionButtons)
                    .setCaption(Messages.message("common.action"))
                    .setId(ADDITIONAL_ACTION);
        }

        // Must run after howManyColumns is set above.
        calculateLengthLimit();
    }

    /**
     * Tooltip only for "string" levels whose value is 10 to 200 characters long, HTML-escaped
     * before display; null means no tooltip.
     */
    private String getDescriptor(ParameterLevelDto level, int index, EntryListingDto dto) {
        if (StringUtils.equalsIgnoreCase(TOOLTIP_PROPERTY_TYPE, level.getType()) && canValueBeShownInTooltip(
                dto.getLevelValue(index))) {
            return StringEscapeUtils.escapeHtml4(dto.getLevelValue(index));
        } else {
            return null;
        }
    }

    /**
     * Adds " editable-child" in edit mode after any output/cascade style.
     */
    private String getCellStyle(ParameterLevelDto level, int index, EntryListingDto dto) {
        String style = getPossibleStyleForOutCell(level, index, dto);
        StringBuilder sb = new StringBuilder();
        if (style != null) {
            sb.append(style);
        }
        if (editMode) {
            sb.append(" editable-child");
        }
        return sb.toString();
    }

    /**
     * For example, a cascade value in the first output column gives
     * "entry-grid-level-cell-out-cascade-cell", a cascade value elsewhere gives "cascade-cell",
     * and any other cell gives null.
     */
    private String getPossibleStyleForOutCell(ParameterLevelDto level, int index, EntryListingDto dto) {
        String style = null;
        if (StringUtils.equals(firstOutProperty, level.getCode())) {
            style = "entry-grid-level-cell-out";
        }
        if (isCascade(dto.getLevelValue(index))) {
            style = (style == null ? "" : style + "-") + "cascade-cell";
        }

        return style;
    }


    /**
     * The data provider is read once when the buttons are built and refreshed after each removal
     * or copy.
     */
    private HorizontalLayout buildActionButtons(EntryListingDto dto) {
        HorizontalLayout actionLayout = Layouts.horizontalLayoutWithoutSpacing();
        actionLayout.setSizeUndefined();
        Button removeButton = Buttons.removeInTableBtn();

        DataProvider<EntryListingDto, ?> dtoDataProvider = getGridComponent().getDataProvider();
        removeButton.addClickListener(event -> {
            view.removeParameterEntry(dto.getEntityId());
            dtoDataProvider.refreshAll();
        });
        actionLayout.addComponent(removeButton);
        Button copy = GridButtons.createCopyButton();
        copy.addClickListener(event -> {
            // The view returns the id of the new row, which is then selected as a DTO built from
            // that id and the copied values.
            int newRow = view.copyRow(dto.getValues());
            dtoDataProvider.refreshAll();
            selectRow(newRow, dto.getValues());
        });
        actionLayout.addComponent(copy);
        return actionLayout;
    }

    private HorizontalLayout buildHeaderTitle(ParameterLevelDto level) {
        Label label = new Label(level.getLabel().toUpperCase());
        label.addStyleName("v-grid-column-header-content");
        HorizontalLayout headerTitle = new HorizontalLayout(label);
        headerTitle.setMargin(false);
        headerTitle.setSpacing(false);
        Label subtitle;
        if (level instanceof InputLevelDto) {
            subtitle = Labels.undefinedSizeLabelWithText("IN");
        } else {
            subtitle = Labels.undefinedSizeLabelWithText("OUT");
        }
        subtitle.addStyleName("v-grid-column-header-content");
        subtitle.addStyleName("v-header-subtitle");

        headerTitle.addComponent(subtitle);

        return headerTitle;
    }

    private boolean canValueBeShownInTooltip(String value) {
        return value != null && value.length() >= TOOLTIP_START_WIDTH && value.length() <= TOOLTIP_END_WIDTH;
    }

    /**
     * Picks an editable text field or a read-only label from the view's current edit state.
     */
    private AbstractComponent createLevelComponent(EntryListingDto dto, int index, int maxLength,
            boolean withLengthValidation) {
        return view.areEntriesEdited() ? createLevelTextField(dto, index, maxLength, withLengthValidation)
                : createLevelLabel(dto, index);
    }

    /**
     * A value longer than lengthLimit at render time also gets an ellipsis button opening a
     * text-area dialog; on confirm, the edited text goes into the field and straight to the view,
     * passing index + 1 just as the blur listener does.
     */
    private HorizontalLayout createLevelTextField(EntryListingDto dto, int index, int maxLength,
            boolean withLengthValidation) {
        HorizontalLayout columnLayout = new HorizontalLayout();
        columnLayout.setSizeFull();
        TrimTextField valueField = createTextField(dto, index, maxLength, withLengthValidation);

        columnLayout.addComponent(valueField);

        if (lengthToBig(dto.getLevelValue(index))) {
            NativeButton popup = new NativeButton();
            popup.setIcon(FontAwesome.ELLIPSIS_H);
            popup.addStyleName("mpp-button");
            popup.addStyleName("matrix-button");
            popup.setWidth(15f, Sizeable.Unit.PIXELS);
            popup.setHeight(15f, Sizeable.Unit.PIXELS);
            popup.addClickListener(event -> {
                VerticalLayout layout = new VerticalLayout();
                layout.addComponent(new Label(Messages.message("parametrization.parameters.entries.valuePopup.newValue")));
                TextArea editedValue = new TextArea();
                editedValue.setHeight(260, Sizeable.Unit.PIXELS);
                editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
                editedValue.setValue(valueField.getValue());
                layout.addComponent(editedValue);
                ConfirmDialogBox confirm = ConfirmDialogBox
                        .createConfirm(Messages.message("parametrization.parameters.entries.valuePopup.title"), layout,
                                result -> {
                                    if (result) {
                                        valueField.setValue(editedValue.getValue());
                                        view.updateCell(dto.getEntityId(), index + 1, valueField.getValue());
                                    }
                                }
                        );
                confirm.open();
            });
            columnLayout.addComponent(popup);
            columnLayout.setComponentAlignment(popup, Alignment.MIDDLE_CENTER);

            // Only called when the popup exists, since it sets ratios for both components.
            calculateRatio(columnLayout, valueField, popup);
        }
        return columnLayout;
    }

    /**
     * The binder bean is the plain string value, but the getter and setter work on the DTO, so
     * valid edits are written into the DTO's values at the given index.
     */
    private TrimTextField createTextField(EntryListingDto dto, int index, int maxLength, boolean withLengthValidation) {
        TrimTextField field = new TrimTextField();
        field.setSizeFull();
        Binder<String> binder = new Binder<>();
        binder.setBean(dto.getLevelValue(index));
        Binder.BindingBuilder<String, String> textFieldBindingBuilder = binder.forField(field);
        if (withLengthValidation) {
            textFieldBindingBuilder = textFieldBindingBuilder
                    .withValidator((value, valueContext) -> {
                        // The limit is exclusive: with maxLength 500 a value of 499 characters
                        // passes and 500 fails, and each failing check also shows an error
                        // notification.
                        if (value.length() >= maxLength) {
                            String errorMessage = Messages
                                    .message("parametrization.parameters.entries.tooLongStringError", maxLength);
                            Notification.show(errorMessage, Notification.Type.ERROR_MESSAGE);

                            return ValidationResult.error(errorMessage);
                        } else {
                            return ValidationResult.ok();
                        }
                    });
        }
        textFieldBindingBuilder
                .withValidator((value, valueContext) -> isValidType(index, value))
                .bind(
                        bean -> dto.getLevelValue(index),
                        (oldValue, newValue) -> dto.setLevelValue(index, newValue)
                );
        // Edits reach the view only on blur and only when every validator passes; invalid input
        // stays in the field without being sent.
        field.addBlurListener(event -> {
            if (binder.isValid()) {
                view.updateCell(dto.getEntityId(), index + 1, field.getValue());
            }
        });
        return field;
    }

    /**
     * Any exception from the type validator becomes a validation error: a HyperonException shows
     * its own message, any other exception the generic import error.
     */
    private ValidationResult isValidType(int index, String value) {
        try {

            return validator.isValidType(value, index) ? ValidationResult.ok() :
                    ValidationResult.error(Messages.message("parametrization.parameters.import.error"));
        } catch (HyperonException e) {
            return ValidationResult.error(e.getMessage());
        } catch (Exception e) {
            return ValidationResult.error(Messages.message("parametrization.parameters.import.error"));
        }
    }

    /**
     * Strictly greater, so a value exactly lengthLimit characters long is shown in full; null is
     * never too long.
     */
    private boolean lengthToBig(String value) {
        return value != null && value.length() > lengthLimit;
    }

    /**
     * Splits the cell width between the text field and the 15px popup button, giving the button a
     * larger share as columns get narrower.
     */
    private void calculateRatio(HorizontalLayout columnLayout, TextField valueField, NativeButton popup) {
        if (howManyColumns < 5) {
            columnLayout.setExpandRatio(popup, 6f);
            columnLayout.setExpandRatio(valueField, 94f);
        } else if (howManyColumns < 8) {
            columnLayout.setExpandRatio(popup, 1.1f);
            columnLayout.setExpandRatio(valueField, 8.9f);
        } else {
            columnLayout.setExpandRatio(popup, 1.6f);
            columnLayout.setExpandRatio(valueField, 8.4f);
        }
    }

    /**
     * Cascade values are never cut short; clicking anywhere in the cell opens the referenced
     * cascade through the view.
     */
    private HorizontalLayout createLevelLabel(EntryListingDto dto, int index) {
        HorizontalLayout columnLayout = new HorizontalLayout();
        columnLayout.setSpacing(true);
        String value = dto.getLevelValue(index);
        Label field = new Label(value);
        columnLayout.addComponent(field);

        if (isCascade(value)) {
            columnLayout.addLayoutClickListener(
                    event -> view.navigateToCascade(value));
        } else if (lengthToBig(value)) {
            // Keeps lengthLimit - 1 characters, so with limit 50 a 60-character value shows its
            // first 49, and the full text is available in the read-only preview dialog.
            field.setValue(value.substring(0, lengthLimit - 1));
            NativeButton fullValuePopup = new NativeButton();
            fullValuePopup.setIcon(FontAwesome.ELLIPSIS_H);
            fullValuePopup.setHeight(15f, Sizeable.Unit.PIXELS);
            fullValuePopup.setWidth(15f, Sizeable.Unit.PIXELS);
            fullValuePopup.addStyleName("mpp-button");
            fullValuePopup.addStyleName("matrix-button");

            fullValuePopup.addClickListener(event -> {
                VerticalLayout layout = new VerticalLayout();
                layout.addComponent(new Label(Messages.message("parametrization.parameters.entries.wholeValue")));
                TextArea editedValue = new TextArea();
                editedValue.setHeight(260, Sizeable.Unit.PIXELS);
                editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
                editedValue.setValue(value);
                editedValue.setReadOnly(true);
                layout.addComponent(editedValue);
                InfoDialogBox infoDialogBox = new InfoDialogBox.InfoDialogBoxBuilder()
                        .withCaption(Messages.message("parametrization.parameters.entries.valuePreview"))
                        .withBody(layout).build();
                infoDialogBox.open();
            });

            columnLayout.addComponent(fullValuePopup);
        }

        return columnLayout;
    }

    /**
     * Cascade references are values starting with "$p" or "$f".
     */
    private boolean isCascade(String value) {
        return value != null && (value.startsWith("$p") || value.startsWith("$f"));
    }

    /**
     * Between 5 and 7 columns lengthLimit keeps its current value, 50 unless changed earlier.
     */
    private void calculateLengthLimit() {
        if (howManyColumns < 5) {
            this.lengthLimit = 100;
        } else if (howManyColumns >= 8) {
            this.lengthLimit = 25;
        }
    }

    /**
     * Adds the shared style and, in edit mode, centers the LP and action columns; in edit mode the
     * action column exists because editMode and addColumns read the same view flag.
     */
    private void setEditionModeSettings() {
        Grid<EntryListingDto> gridComponent = getGridComponent();
        gridComponent.addStyleName("param-entries");
        if (editMode) {
            setupStylesForCells();
        }
    }

    private void setupStylesForCells() {
        Grid<EntryListingDto> gridComponent = getGridComponent();
        gridComponent.getColumn(LP_COLUMN_KEY)
                .setStyleGenerator(item -> "v-align-center");

        gridComponent.getColumn(ADDITIONAL_ACTION)
                .setStyleGenerator(item -> "v-align-center");
    }

    /**
     * One filter per level, keyed by the same column id as the grid column; filters on external
     * output levels are disabled.
     */
    private void addEntryFilters(Collection<ParameterLevelDto> levels) {
        levels.forEach(level -> {
            String uniqueCode = ParameterLevelsUtil.getUniqueLevelCode(level.getCode(), level instanceof InputLevelDto);
            boolean enabled = !(level instanceof OutputLevelDto) || !((OutputLevelDto) level).isExternal();
            addFilter(new FilterConfiguration.Builder().columnId(uniqueCode).enabled(enabled).create());
        });
    }

    /**
     * Refreshes first so the new entry is loaded, then selects it by id with empty values and
     * scrolls to the end of the grid.
     */
    void selectNewRow(int newEntryId) {
        final Grid<EntryListingDto> gridComponent = getGridComponent();
        gridComponent.getDataProvider().refreshAll();
        selectRow(newEntryId, new String[] {});
        gridComponent.scrollToEnd();
    }

    private void selectRow(int entryId, String[] row) {
        getGridComponent().getSelectionModel().select(new EntryListingDto(entryId, row));
    }

    /**
     * Returns the live map that the data provider reads, not a copy.
     */
    Map<String, PropertyFilterable<?>> getLevelFilters() {
        return levelToFilterMapping;
    }

    /**
     * Each filter's level is turned into the column id used by the grid before its value is
     * applied.
     */
    void updateFilters(Collection<LevelValue> filters) {
        filters.forEach(filter -> {
            String uniqueCode = getUniqueLevelCode(filter.getLevelInfo());
            updateFilter(uniqueCode, filter.getValue());
        });
    }

    /**
     * Codes already marked unique are used as they are; others are built the same way as the
     * column ids.
     */
    private String getUniqueLevelCode(LevelInfo levelInfo) {
        return levelInfo.isUnique() ? levelInfo.getCode()
                : ParameterLevelsUtil.getUniqueLevelCode(levelInfo.getCode(), levelInfo.isInputLevel());
    }


    /**
     * The data provider reads levelToFilterMapping on every fetch and count, so updating the map
     * and refreshing is enough to reload the rows and resize the grid.
     */
    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        FilterComponentUtils.updateFilterMap(levelToFilterMapping, event);

        getGridComponent().getDataProvider().refreshAll();
    }
}
