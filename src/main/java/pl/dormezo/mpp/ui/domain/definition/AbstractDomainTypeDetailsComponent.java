/*
 * Base for a titled accordion section that lists elements of one domain type in a filterable grid,
 * with an add button and a grid size selector. Subclasses supply the data, columns, filters, extra
 * buttons and new elements. This class builds the section in initBody, owns the list-backed data
 * provider and reacts to events on the shared EventBus. Adding a row creates an element, selects
 * it and posts an event that disables the add button. refreshViewAfterEdition drops the edit
 * state, reloads the grid from getGridData and lets the subclass switch its buttons, while filter
 * changes go to the subclass filter method.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.Validator;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Sections;
import pl.dormezo.hyperon.ui.event.DomainAddButtonEvent;
import pl.dormezo.hyperon.ui.event.DomainImportFinishedEvent;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractTimeMarkerDto;
import pl.dormezo.mpp.ui.component.grid.GridSizeComboBox;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.grid.filter.date.DateRangeFilterUtil;
import pl.dormezo.mpp.ui.domain.EditableElementHolder;
import pl.dormezo.mpp.ui.filter.FilterUtils;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.AbstractFilterGridListView;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.validator.ValidatorUtils;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.Messages;

@SuppressWarnings({"squid:MaximumInheritanceDepth", "WeakerAccess"})
abstract class AbstractDomainTypeDetailsComponent<T> extends AbstractFilterGridListView<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractDomainTypeDetailsComponent.class);
    private static final long serialVersionUID = -8709221617317317648L;

    static final int DEFAULT_ACTION_CELL_WIDTH = 74;

    // initBody reads the user management service from this, so it must be set before initBody runs
    // or that call fails with a NullPointerException.
    transient DomainDefinitionPresenter presenter;
    // A new holder is made on each add click, and refreshViewAfterEdition sets it back to null.
    transient EditableElementHolder<T> editableElementHolder;
    // Created in createDataProvider; reloadData and the add action change its item collection in
    // place.
    ListDataProvider<T> dataProvider;
    AccordionSection section;
    Button addButton;
    private GridSizeComboBox gridSizeComboBox;
    private String title;

    protected final transient EventBus eventBus;

    AbstractDomainTypeDetailsComponent(String title, EventBus eventBus) {
        this.title = title;
        this.eventBus = eventBus;
        // Registering here lets the @Subscribe methods below receive events from this bus,
        // including the DomainAddButtonEvent this component posts itself.
        this.eventBus.register(this);
    }

    abstract T createNewElement();

    abstract String getViewIdentifier();

    abstract Collection<T> getGridData();

    abstract void createColumns(Grid<T> grid);

    abstract AddButtonConfig getAddButtonConfig();

    abstract void addSectionButtons();

    abstract FilterConfiguration[] createFilterConfiguration();

    abstract void switchButtonsAfterEdition(boolean editable);

    abstract void filter();

    @Override
    protected void initBody() {
        // Order matters: the section must exist before buttons and the combo box are attached to
        // it, and the grid must exist before the combo box, which is bound to its Grid component.
        section = Sections.newSectionWithBody(mainLayout, title);
        grid = createGrid();
        AddButtonConfig addButtonConfig = getAddButtonConfig();
        addButton = super.createAddButton(addButtonConfig.shortcut, addButtonConfig.keyCode, addButtonAction());
        section.addSectionButton(addButton);
        addSectionButtons();
        gridSizeComboBox = new GridSizeComboBox(grid.getGridComponent(), getViewIdentifier(), presenter.getUserManagementService());
        section.addSectionComponent(gridSizeComboBox);
    }

    private Consumer<Button.ClickEvent> addButtonAction() {
        return event -> {
            log.debug("adding new element");
            T dto = createNewElement();
            // Two separate instances are created: dto is the one added to and selected in the
            // grid, and a second fresh one goes into the holder with it.
            editableElementHolder = new EditableElementHolder<>(dto, createNewElement());
            dataProvider.getItems().add(dto);
            dataProvider.refreshAll();
            grid.getGridComponent().select(dto);
            // Posting false disables the add button through onRenameOutLevelEvent in every
            // component registered on this bus, and it stays disabled until an event with true is
            // posted.
            eventBus.post(new DomainAddButtonEvent(false));
        };
    }

    @Subscribe
    private void onRenameOutLevelEvent(DomainAddButtonEvent event) {
        // Mirrors the event flag on the add button: true enables it, false disables it.
        addButton.setEnabled(event.isEnable());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onDomainImportFinishedEvent(DomainImportFinishedEvent event) {
        reloadData();
    }

    void refreshData() {
        log.debug("refreshing data");
        // Only redraws the current items; unlike reloadData it does not call getGridData again.
        dataProvider.refreshAll();
    }

    void reloadData() {
        log.debug("reloading data");
        // The items are cleared and refilled in place, then the provider is set on the grid again
        // so it shows the new contents.
        dataProvider.getItems().clear();
        dataProvider.getItems().addAll(getGridData());
        grid.getGridComponent().setDataProvider(dataProvider);
    }

    private FilterGrid<T> createGrid() {
        FilterGrid<T> g = createFilterGridWithAction(this);
        Grid<T> gridComponent = g.getGridComponent();
        setPageLength(gridComponent);
        createColumns(gridComponent);
        g.addFilters(createFilterConfiguration());
        mainLayout.addComponent(gridComponent);
        mainLayout.setExpandRatio(gridComponent, 1f);
        return g;
    }

    void setPageLength(Grid<T> grid) {
        // Skipped while the combo box does not exist yet, as in the createGrid call made from
        // initBody, so the first build keeps the grid's default height.
        if (Objects.nonNull(gridSizeComboBox)) {
            grid.setHeightByRows(gridSizeComboBox.getValue());
        }
    }

    /**
     * Creates not empty validator.
     */
    Validator<? super String> createNotEmptyValidator(String fieldCode) {
        return ValidatorUtils.createNotEmptyTextFieldValidator(Messages.message(fieldCode));
    }

    /**
     * Creates length validator.
     */
    StringLengthValidator createLengthValidator(String fieldCode, int maxCodeLength) {
        // Accepts lengths from 1 to maxCodeLength inclusive; with maxCodeLength 3, a
        // three-character value passes and a four-character one fails. The same two bounds are
        // passed to the message as arguments.
        return new StringLengthValidator(
                Messages.message(fieldCode, 1, maxCodeLength), 1, maxCodeLength);
    }

    /**
     * Creates regexp validator.
     */
    RegexpValidator createRegexpValidator(String regex) {
        return new RegexpValidator(Messages.message("common.incorrectCodeCharacter"), regex);
    }

    String normalizeFilterValue(String value) {
        return FilterUtils.normalizeValue(value);
    }

    void refreshViewAfterEdition() {
        // The holder is cleared first so the edit state is gone before the grid reloads and the
        // subclass gets true in switchButtonsAfterEdition.
        editableElementHolder = null;
        reloadData();
        switchButtonsAfterEdition(true);
    }

    @Override
    protected void setRoot() {
        setCompositionRoot(section);
    }

    @Override
    protected ListDataProvider<T> createDataProvider() {
        // Kept in a field so add, reload and refresh all work on the same provider the grid uses.
        dataProvider = new ListDataProvider<>(getGridData());
        return dataProvider;
    }

    @Override
    protected double getActionCellWidth() {
        return DEFAULT_ACTION_CELL_WIDTH;
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    /**
     * Some of the elements have {@code createdBy, createdDate, modifiedBy, modifiedDate} fields. Here
     * we compare them all.
     */
    boolean matchesModifiedAndCreatedColumns(AbstractTimeMarkerDto dto) {
        // All four filters must match: user names by prefix after normalizing both sides, dates by
        // the chosen ranges. For example, a modifiedBy filter normalized to "ad" matches a
        // normalized "admin" but not "sysadmin".
        String modifiedByFilter = normalizeFilterValue(grid.getFilterValue("modifiedBy"));
        DateRange modifiedDateRange = grid.getFilterValue("modifiedDate");
        String createdByFilter = normalizeFilterValue(grid.getFilterValue("createdBy"));
        DateRange createdDateRange = grid.getFilterValue("createdDate");

        return normalizeFilterValue(dto.getModifiedBy()).startsWith(modifiedByFilter)
                && dateMatches(dto.getModifiedDate(), modifiedDateRange)
                && normalizeFilterValue(dto.getCreatedBy()).startsWith(createdByFilter)
                && dateMatches(dto.getCreatedDate(), createdDateRange);
    }

    private boolean dateMatches(Date modifiedDate, DateRange dateRange) {
        // An element without a date is never excluded by a date filter.
        if (Objects.isNull(modifiedDate)) {
            return true;
        }
        return DateRangeFilterUtil.dateFilterMatches(dateRange, DateUtil.convertToLocalDateTime(modifiedDate));
    }

    String addEditableStyle(boolean isEditedRow) {
        // null gives the row no extra style.
        return isEditedRow ? "editable-child" : null;
    }

    String addCenterStyle(boolean isEditedRow) {
        return isEditedRow ? "v-align-center" : null;
    }

    // Shortcut text and key code passed to createAddButton in initBody.
    static class AddButtonConfig {
        private String shortcut;
        private int keyCode;

        AddButtonConfig(String shortcut, int keyCode) {
            this.shortcut = shortcut;
            this.keyCode = keyCode;
        }
    }
}
