/*
 * Shows the changes recorded in one work session as a filterable grid and offers publish,
 * undo-all, single-row undo and rebase actions. Rows come from the presenter into one
 * ListDataProvider, which reloadData refills in place. Each filter change rebuilds the provider's
 * predicate, which reads every column filter through the shared column ids. Whether buttons are
 * shown depends on owning the session or holding the system configuration right, and on the
 * session being open; whether they are enabled depends on modification or superpack import rights.
 * Publish and undo-all open a confirmation whose message field and binder getDialog recreates each
 * time, and the entered text goes to the presenter with the session id.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.Binder;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Main widget for displaying list of {@link WorkSessionElement} bound with specific {@link WorkSession}.
 * Presents single work session for specific user.
 */
class WorkSessionElementsListView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {

    private static final Logger log = LoggerFactory.getLogger(WorkSessionElementsListView.class);

    private static final long serialVersionUID = 7232707699412640373L;

    /**
     * Column ids shared by addColumns, addFilters, the lookups in filter and the undo column
     * removal. A filter only finds its column and value when the ids agree, so a renamed id must
     * change at every use of the constant.
     */
    private static final String PROPERTY_UNDO = "undo";
    private static final String PROPERTY_OPERATION_DATE = "operationDate";
    private static final String PROPERTY_CREATE_DATE = "createDate";
    private static final String PROPERTY_TYPE = "elementType";
    private static final String PROPERTY_OPERATION = "operation";
    private static final String PROPERTY_CODE = "elementCode";
    private static final String PROPERTY_REGION_VERSION_ID = "region";
    private static final String PROPERTY_GROUP_ID = "groupId";
    private static final String PROPERTY_ID = "id";

    /**
     * Applied only to the rebase button.
     */
    private static final String BUTTON_WIDTH = "100%";

    /**
     * Supplies the data, the rights checks and every action; the view builds widgets and forwards
     * clicks to it.
     */
    private transient WorkSessionElementListPresenter presenter;

    /**
     * Created once in initButtons; updateButtons sets their visibility, and enableButtons and
     * setEnableRebase set whether they are enabled.
     */
    private Button publishButton;
    private Button undoAllChangesBtn;
    private Button rebaseBtn;

    private FilterGrid<WorkSessionElement> elementFilterGrid;
    /**
     * Backs the grid with an in-memory collection; reloadData replaces its items in place, so the
     * sort order and current filter set on it stay active.
     */
    private ListDataProvider<WorkSessionElement> elementsDataProvider;

    /**
     * Copied from the session at construction and passed to every presenter call that targets this
     * session.
     */
    private int idWorkSession;
    /**
     * Source of the owner name and status used by the rights and visibility checks. This class
     * never replaces it, so those checks reflect the session as it was passed in.
     */
    private transient WorkSession workSession;
    /**
     * Both are recreated by getDialog for every publish or undo-all dialog, so they always refer
     * to the most recently opened one; the confirm callbacks read editedValue after the user
     * answers.
     */
    private TextArea editedValue;
    private Binder<WorkSession> editedValueBinder;

    /**
     * The panel title is built from the owner, the formatted start time and the status, so later
     * status changes do not alter it. The fields are assigned before initBody because building the
     * grid and buttons reads the presenter and the session.
     */
    WorkSessionElementsListView(WorkSessionElementListPresenter presenter, WorkSession workSession) {
        super(Messages.message("workSession.tittle.userStartDateSessionStatus",
                workSession.getUserName(), DateUtil.printTime(workSession.getStartDate()), workSession.getStatus()));
        this.presenter = presenter;
        this.workSession = workSession;
        this.idWorkSession = workSession.getId();
        initBody();
    }

    /**
     * Publish and undo-all are shown only to the owner or a holder of the system configuration
     * right. Rebase is disabled until setEnableRebase turns it on. setupComponentsVisibility runs
     * last, so a session that is not open hides the buttons even for those users.
     */
    void updateButtons() {
        this.publishButton.setVisible(hasRightToSession());
        this.undoAllChangesBtn.setVisible(hasRightToSession());
        this.rebaseBtn.setEnabled(false);
        setupComponentsVisibility();
    }

    /**
     * Lets the caller switch the rebase button on or off after updateButtons has disabled it.
     */
    void setEnableRebase(boolean enable) {
        this.rebaseBtn.setEnabled(enable);
    }

    /**
     * Buttons are created before the grid, and the grid before updateButtons, because
     * updateButtons touches both the buttons and the grid's undo column.
     */
    private void initBody() {
        initButtons();

        this.elementFilterGrid = createElementsGrid();
        Grid<WorkSessionElement> gridComponent = elementFilterGrid.getGridComponent();
        addComponent(gridComponent);
        setContentRatio(gridComponent, 0.5f);

        updateButtons();
    }

    /**
     * The data provider is created before the columns, and the filters are added after the columns
     * because each filter attaches to a column by id. Passing this as the listener routes filter
     * edits to filterChanged, and clicking a row hands its element to the presenter.
     */
    private FilterGrid<WorkSessionElement> createElementsGrid() {
        FilterGrid<WorkSessionElement> createdElementFilterGrid = new FilterGrid<>(this);
        Grid<WorkSessionElement> gridComponent = createdElementFilterGrid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setFooterVisible(false);
        gridComponent.setColumnReorderingAllowed(false);

        this.elementsDataProvider = createDataProvider();
        gridComponent.setDataProvider(elementsDataProvider);

        addColumns(createdElementFilterGrid);
        addFilters(createdElementFilterGrid);

        gridComponent.addItemClickListener(event -> presenter.itemSelected(event.getItem()));

        gridComponent.setStyleGenerator(createStyleGenerator());
        return createdElementFilterGrid;
    }

    /**
     * CREATE gives the new style, UPDATE the modified style, and every other value, including a
     * null operation, the deleted style.
     */
    private StyleGenerator<WorkSessionElement> createStyleGenerator() {
        return dto -> {
            MpOperation operation = dto.getOperation();
            if (MpOperation.CREATE.equals(operation)) {
                return HyperonGrid.StateStyle.NEW.getStyle();
            } else if (MpOperation.UPDATE.equals(operation)) {
                return HyperonGrid.StateStyle.MODIFIED.getStyle();
            } else {
                return HyperonGrid.StateStyle.DELETED.getStyle();
            }
        };
    }

    /**
     * Only the two date columns and the code column are sortable.
     */
    private void addColumns(FilterGrid<WorkSessionElement> elementFilterGrid) {
        Grid<WorkSessionElement> gridComponent = elementFilterGrid.getGridComponent();
        gridComponent.addColumn(WorkSessionElement::getCreateDate,
                new DatePresentationProvider())
                .setCaption(getCaption("workSession.properties.creationDate")).setWidth(195.0)
                .setSortable(true)
                .setId(PROPERTY_CREATE_DATE);
        gridComponent.addColumn(WorkSessionElement::getOperationDate,
                new DatePresentationProvider())
                .setCaption(getCaption("workSession.properties.modificationDate")).setWidth(195.0)
                .setSortable(true)
                .setId(PROPERTY_OPERATION_DATE);
        gridComponent.addColumn(WorkSessionElement::getOperation)
                .setCaption(getCaption("workSession.properties.operationType"))
                .setWidth(130.0)
                .setId(PROPERTY_OPERATION);
        gridComponent.addColumn(WorkSessionElement::getId)
                .setCaption(getCaption("workSession.properties.id"))
                .setWidth(120.0).
                setId(PROPERTY_ID);
        gridComponent.addColumn(WorkSessionElement::getElementType)
                .setCaption(getCaption("workSession.properties.elementType"))
                .setWidth(150.0)
                .setId(PROPERTY_TYPE);
        gridComponent.addColumn(WorkSessionElement::getElementCode)
                .setCaption(getCaption("workSession.properties.elementCode"))
                .setSortable(true).setId(PROPERTY_CODE);
        gridComponent.addColumn(WorkSessionElement::getRegion)
                .setCaption(getCaption("workSession.properties.regionVersionId"))
                .setWidth(100.0)
                .setId(PROPERTY_REGION_VERSION_ID);
        gridComponent.addColumn(WorkSessionElement::getGroupId)
                .setCaption(getCaption("workSession.properties.groupId"))
                .setWidth(150.0)
                .setId(PROPERTY_GROUP_ID);

        // The right is checked once, when the grid is built. The column is never added back later,
        // and setupComponentsVisibility may still remove it for a session that is not open.
        if (hasRightToSession()) {
            gridComponent.addComponentColumn(new UndoColumnGenerator())
                    .setCaption(getCaption("common.action"))
                    .setWidth(80.0)
                    .setStyleGenerator(workSessionElementDTO -> "v-align-center")
                    .setId(PROPERTY_UNDO);
        }
    }

    /**
     * Captions are localized message texts, upper-cased with the default locale.
     */
    private String getCaption(String messageKey) {
        return Messages.message(messageKey).toUpperCase();
    }

    /**
     * The presenter's list becomes the provider's backing collection, and reloadData later calls
     * clear and addAll on it, so that list has to be modifiable. Rows start sorted by element code
     * ascending.
     */
    private ListDataProvider<WorkSessionElement> createDataProvider() {
        ListDataProvider<WorkSessionElement> dataProvider = new ListDataProvider<>(presenter.getWorkSessionElements(idWorkSession));
        dataProvider.setSortOrder(WorkSessionElement::getElementCode, SortDirection.ASCENDING);
        return dataProvider;
    }

    /**
     * The date columns get range filters, operation and type get combo boxes filled from the
     * presenter, and the remaining four columns get default filters whose values filter reads as
     * strings.
     */
    private void addFilters(FilterGrid<WorkSessionElement> elementFilterGrid) {
        elementFilterGrid.addFilters(
                new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_CREATE_DATE).create(),
                new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_OPERATION_DATE).create(),
                new ComboBoxFilterConfiguration.Builder<MpOperation>()
                        .values(presenter.getOperations())
                        .captionGenerator(MpOperation::getValue)
                        .columnId(PROPERTY_OPERATION)
                        .create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_ID).create(),
                new ComboBoxFilterConfiguration.Builder<MpElementType>()
                        .values(presenter.getElementTypes())
                        .captionGenerator(MpElementType::name)
                        .columnId(PROPERTY_TYPE)
                        .create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_CODE).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_REGION_VERSION_ID).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_GROUP_ID).create()
        );
    }

    /**
     * Clearing and refilling the same collection keeps the provider object with its sort order and
     * filter; refreshAll then makes the grid fetch the new items.
     */
    void reloadData() {
        this.elementsDataProvider.getItems().clear();
        this.elementsDataProvider.getItems().addAll(presenter.getWorkSessionElements(idWorkSession));
        this.elementsDataProvider.refreshAll();
    }

    /**
     * For any status other than OPEN, the publish and undo-all buttons and the undo column are
     * removed from view. The null check covers a column that was never added for a user without
     * session rights, and a second call after removal, since removing an unknown column id makes
     * the grid throw.
     */
    private void setupComponentsVisibility() {
        if (workSession.getStatus() != WorkSessionStatus.OPEN) {
            undoAllChangesBtn.setVisible(false);
            publishButton.setVisible(false);
            if (elementFilterGrid.getGridComponent().getColumn(PROPERTY_UNDO) != null) {
                elementFilterGrid.getGridComponent().removeColumn(PROPERTY_UNDO);
            }
        }
    }

    /**
     * enableButtons sets all three from the modification or superpack import right, but
     * updateButtons, run afterwards by initBody, disables rebase again.
     */
    private void initButtons() {
        publishButton = createPublishButton();
        undoAllChangesBtn = createUndoChangesButton();
        rebaseBtn = createRebaseButton();

        enableButtons(hasHyperonStudioModificationOrSuperpackImportRight());
        addButtons();
        buildButtons();
    }

    private Button createPublishButton() {
        Button button = PanelButtons.createPublishButton(event -> publish());
        button.setDescription(Messages.message("workSession.tooltips.publish"));
        return button;
    }

    private Button createUndoChangesButton() {
        Button button = PanelButtons.createUndoChangesButton(event -> undoAllChanges());
        button.setDescription(Messages.message("workSession.tooltips.undoAllChanges"));
        return button;
    }

    /**
     * Clicking only asks the presenter to rebase this session by its id.
     */
    private Button createRebaseButton() {
        Button button = PanelButtons.createRebaseButton(
                event -> presenter.rebase(idWorkSession));
        button.setDescription(Messages.message("workSession.rebase"));
        button.setWidth(BUTTON_WIDTH);
        return button;
    }

    private void enableButtons(boolean hasRequiredRights) {
        publishButton.setEnabled(hasRequiredRights);
        undoAllChangesBtn.setEnabled(hasRequiredRights);
        rebaseBtn.setEnabled(hasRequiredRights);
    }

    /**
     * The buttons are added in this order: undo-all, publish, rebase.
     */
    private void addButtons() {
        addButton(undoAllChangesBtn);
        addButton(publishButton);
        addButton(rebaseBtn);
    }

    /**
     * Either right is enough to enable the session buttons.
     */
    private boolean hasHyperonStudioModificationOrSuperpackImportRight() {
        return UserRoleChecker.hasHyperonStudioModificationRight()
                || UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT);
    }

    /**
     * StringUtils.equals is null-safe, so a session without an owner name matches only when the
     * current user name is also null.
     */
    private boolean hasRightToSession() {
        //user can't edit or undo changes in session opened by other user except the case with SYSTEM_CONFIG_ACCESS
        return UserRoleChecker.hasRight(SystemRights.SYSTEM_CONFIG_ACCESS.name())
                || StringUtils.equals(workSession.getUserName(), LoginHelper.getCurrentUserName());
    }

    /**
     * A change in any column filter rebuilds the whole predicate.
     */
    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    /**
     * The predicate reads every filter value each time it runs, once per item, so it always sees
     * the current inputs. Id, code and region values are lower-cased, with null turned into an
     * empty string. The group value is passed on raw, and groupMatches treats null as no filter.
     * The casts rely on the value types the filter configurations produce, and all eight checks
     * must pass for a row to be shown.
     */
    private void filter() {
        this.elementsDataProvider.clearFilters();
        this.elementsDataProvider.setFilter(dto -> {
            DateRange startDateFilter = (DateRange) elementFilterGrid.getFilterValue(PROPERTY_CREATE_DATE);
            DateRange operationDateFilter = (DateRange) elementFilterGrid.getFilterValue(PROPERTY_OPERATION_DATE);
            MpOperation operationFilter = (MpOperation) elementFilterGrid.getFilterValue(PROPERTY_OPERATION);
            String idFilter = normalizeValue((String) elementFilterGrid.getFilterValue(PROPERTY_ID));
            MpElementType typeFilter = (MpElementType) elementFilterGrid.getFilterValue(PROPERTY_TYPE);
            String codeFilter = normalizeValue((String) elementFilterGrid.getFilterValue(PROPERTY_CODE));
            String regionFilter = normalizeValue((String) elementFilterGrid.getFilterValue(PROPERTY_REGION_VERSION_ID));
            String groupFilter = (String) elementFilterGrid.getFilterValue(PROPERTY_GROUP_ID);

            return startDateMatches(startDateFilter, dto.getCreateDate())
                    && operationDateMatches(operationDateFilter, dto.getOperationDate())
                    && operationMatches(operationFilter, dto.getOperation())
                    && idMatches(idFilter, dto.getId())
                    && elementTypeMatches(typeFilter, dto.getElementType())
                    && codeMatches(codeFilter, dto.getElementCode())
                    && regionMatches(regionFilter, dto.getRegion())
                    && groupMatches(groupFilter, dto.getGroupId());
        });
    }

    /**
     * Null becomes an empty string, which every contains check accepts, so an unset text filter
     * matches all rows.
     */
    private String normalizeValue(String value) {
        return value == null
                ? StringUtils.EMPTY
                : value.toLowerCase();
    }

    private boolean startDateMatches(DateRange startDateFilter, Date createDate) {
        return startDateMatches(startDateFilter, convertToLocalDate(createDate));
    }

    /**
     * Expects a non-null range whose two ends may each be null. Bounds are inclusive, and an
     * element without a date is shown only while neither bound is set. Example: with only an end
     * bound, an element dated that day or earlier passes and one dated the next day fails.
     */
    private boolean startDateMatches(DateRange startDateFilter, LocalDate createDate) {
        boolean filterMatches = true;
        if (createDate == null) {
            return startDateFilter.getBeginDate() == null && startDateFilter.getEndDate() == null;
        }
        if (startDateFilter.getBeginDate() != null) {
            filterMatches = isEqualOrAfter(startDateFilter.getBeginDate(), createDate);
        }
        if (startDateFilter.getEndDate() != null) {
            filterMatches = filterMatches && isEqualOrBefore(startDateFilter.getEndDate(), createDate);
        }
        return filterMatches;
    }

    private boolean operationDateMatches(DateRange operationDateFilter, Date operationDate) {
        return operationDateMatches(operationDateFilter, convertToLocalDate(operationDate));
    }

    /**
     * Same rules as startDateMatches, applied to the modification date column.
     */
    private boolean operationDateMatches(DateRange operationDateFilter, LocalDate operationDate) {
        boolean filterMatches = true;
        if (operationDate == null) {
            return operationDateFilter.getBeginDate() == null && operationDateFilter.getEndDate() == null;
        }
        if (operationDateFilter.getBeginDate() != null) {
            filterMatches = isEqualOrAfter(operationDateFilter.getBeginDate(), operationDate);
        }
        if (operationDateFilter.getEndDate() != null) {
            filterMatches = filterMatches && isEqualOrBefore(operationDateFilter.getEndDate(), operationDate);
        }
        return filterMatches;
    }

    /**
     * Handles null here so the match methods can treat null as the missing-date case.
     */
    private LocalDate convertToLocalDate(Date date) {
        return date == null
                ? null
                : DateUtil.convertToLocalDate(date);
    }

    /**
     * Inclusive lower bound; the bound comes first and the element date second.
     */
    private boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate);
    }

    /**
     * Inclusive upper bound, with the same argument order.
     */
    private boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate);
    }

    /**
     * A null choice means no filter; otherwise the enum constant must be the same.
     */
    private boolean operationMatches(MpOperation operationFilter, MpOperation dtoOperation) {
        return operationFilter == null || operationFilter == dtoOperation;
    }

    /**
     * The filter applies only to text that is a number parsing as an int, and then needs exact
     * equality, not a substring. Example: "42" shows only id 42, while "abc", an empty string,
     * "4.2" or "99999999999" filter nothing. The last two are numbers that parseInt rejects.
     */
    private boolean idMatches(String idFilter, int dtoId) {
        return !NumberUtils.isCreatable(idFilter)
                || !fitsInt(idFilter)
                || Integer.parseInt(idFilter) == dtoId;
    }

    /**
     * A separate check is needed because NumberUtils.isCreatable accepts decimals, exponents, hex
     * and values beyond int range, which parseInt rejects.
     */
    private static boolean fitsInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean elementTypeMatches(MpElementType typeFilter, MpElementType dtoType) {
        return typeFilter == null || typeFilter == dtoType;
    }

    /**
     * Case-insensitive substring match; a missing code becomes empty, so it matches only when the
     * filter is empty.
     */
    private boolean codeMatches(String codeFilter, String dtoCode) {
        return normalizeValue(dtoCode).contains(codeFilter);
    }

    /**
     * Same case-insensitive substring rule as the code filter.
     */
    private boolean regionMatches(String regionFilter, String dtoRegion) {
        return normalizeValue(dtoRegion).contains(regionFilter);
    }

    /**
     * Same number rule as idMatches. Rows without a group are shown only when the filter text is
     * not a number, so entering a group number hides them.
     */
    private boolean groupMatches(String groupFilter, Integer groupId) {
        if (groupId == null) {
            return !NumberUtils.isCreatable(groupFilter);
        }
        return !NumberUtils.isCreatable(groupFilter)
                || !fitsInt(groupFilter)
                || Integer.parseInt(groupFilter) == groupId.intValue();
    }

    /**
     * getDialog must run before openConfirm because it replaces editedValue and editedValueBinder,
     * which are passed to the dialog and read in the callback. On confirmation the entered message
     * goes with the session id to rejectChanges; cancelling does nothing.
     */
    private void undoAllChanges() {
        Layout body = getDialog(Messages.message("common.cancelConfirmation"));

        ConfirmDialogBox.openConfirm(Messages.message("workSession.undoPopup.title"), body, editedValueBinder, result -> {
            if (result) {
                presenter.rejectChanges(idWorkSession, editedValue.getValue());
            }
        });
    }

    /**
     * Any message returned by the presenter blocks publishing; the messages are shown instead of
     * the confirmation.
     */
    private void publish() {
        List<String> messages = presenter.checkRightsToSessionElements(idWorkSession);
        if (CollectionUtils.isNotEmpty(messages)) {
            openNoRightsInfoBox(messages);
        } else {
            openConfirmPublishingInfoBox();
        }
    }

    /**
     * The label uses HTML content mode so the separator between messages renders as a line break.
     * The dialog is 400 by 300 pixels and resizable.
     */
    private void openNoRightsInfoBox(List<String> messages) {
        new InfoDialogBox.InfoDialogBoxBuilder()
                .withCaption(Messages.message("workSession.details.noRights.title"))
                .withBody(new Label(StringUtils.join(messages, "</br>"), ContentMode.HTML))
                .withWidth(400)
                .withHeight(300)
                .withUnit(Sizeable.Unit.PIXELS)
                .withResizable(true)
                .build()
                .open();
    }

    /**
     * Same dialog flow as undoAllChanges, but on confirmation the message goes to publishChanges.
     */
    private void openConfirmPublishingInfoBox() {
        Layout body = getDialog(Messages.message("workSession.publishPopup.confirmationMessage"));

        ConfirmDialogBox.openConfirm(Messages.message("workSession.publishPopup.title"), body, editedValueBinder,
                result -> {
                    if (result) {
                        presenter.publishChanges(idWorkSession, editedValue.getValue());
                    }
                });
    }

    /**
     * When the rebase is not possible, a notice label takes one tenth of the height above the grid
     * of elements; otherwise the grid fills the layout.
     */
    Component createLayout(RebaseStatus toRebase) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        if (toRebase.isRebaseNotPossible()) {
            Label impossibleLabel = new Label(Messages.message("workSession.rebase.impossible"));
            layout.addComponent(impossibleLabel);
            layout.setExpandRatio(impossibleLabel, 0.1F);
        }
        Grid<WorkSessionRebaseElement> table = RebaseGridFactory.createTableWithRebasedElements(toRebase);
        layout.addComponent(table);
        if (toRebase.isRebaseNotPossible()) {
            layout.setExpandRatio(table, 0.9F);
        } else {
            layout.setExpandRatio(table, 1.0F);
        }

        return layout;
    }

    /**
     * Shared by the publish and undo-all dialogs; as a side effect it replaces the editedValue and
     * editedValueBinder fields. The text area holds up to 512 characters and is bound to a
     * WorkSession description through the required-message validator. The label keeps expand ratio
     * zero, so the text area takes the remaining height.
     */
    private Layout getDialog(String message) {
        VerticalLayout layout = new VerticalLayout();
        layout.setHeight(100, Sizeable.Unit.PERCENTAGE);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Label question = new Label(message);
        question.setStyleName(CSS.BOLD.getStyle());
        layout.addComponent(question);

        this.editedValue = new TextArea(Messages.message("workSession.session.message"));
        this.editedValue.setHeight(100, Sizeable.Unit.PERCENTAGE);
        this.editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
        this.editedValue.setMaxLength(512);
        this.editedValueBinder = new Binder<>(WorkSession.class);
        this.editedValueBinder
                .forField(editedValue)
                .withValidator(createValidatorForSessionDescription())
                .bind(WorkSession::getDescription,
                        WorkSession::setDescription);
        layout.addComponent(editedValue);
        layout.setExpandRatio(editedValue, 0.9F);
        return layout;
    }

    /**
     * The presenter is asked whether a message is required each time validation runs. When it is,
     * null, empty or whitespace-only text fails; otherwise any text passes.
     */
    private Validator<String> createValidatorForSessionDescription() {
        return (description, valueContext) -> {
            if (presenter.isMessageRequired()) {
                if (StringUtils.isBlank(description)) {
                    return ValidationResult.error(Messages.message("workSession.session.message.required.invalid"));
                } else {
                    return ValidationResult.ok();
                }
            }
            return ValidationResult.ok();
        };
    }

    /**
     * Each row gets its own undo button with a listener tied to that row's element.
     */
    class UndoColumnGenerator implements ValueProvider<WorkSessionElement, Button> {

        private static final long serialVersionUID = 8106327951426213501L;

        @Override
        public Button apply(WorkSessionElement workSessionElement) {
            Button undoButton = Buttons.linkButton(ButtonStylesProvider.getIconStyle(Icon.REFRESH));
            undoButton.setCaptionAsHtml(true);
            undoButton.setDescription(Messages.message("common.undo"));
            undoButton.addClickListener(new UndoSingleOperationListener(workSessionElement));
            return undoButton;
        }

        /**
         * Asks for confirmation in a 540 by 220 dialog. On confirmation it logs, hands the element
         * to rejectOperation and shows a success notification; on cancel nothing happens.
         */
        private final class UndoSingleOperationListener implements Button.ClickListener {

            private transient final WorkSessionElement element;
            private static final long serialVersionUID = -1295558209746295301L;

            private UndoSingleOperationListener(WorkSessionElement element) {
                this.element = element;
            }

            @Override
            public void buttonClick(Button.ClickEvent event) {
                ConfirmDialogBox
                        .openConfirm(Messages.message("workSession.undoSingleOperationPopup.title"),
                                getDetailMessage(element), 540, 220,
                                result -> {
                                    if (result) {
                                        log.info("Operation cancelled");
                                        presenter.rejectOperation(element);
                                        Notification.show(Messages.message("workSession.undo.success"));
                                    }
                                });
            }

            /**
             * The code is HTML-escaped because the text is set as HTML in a rich text area.
             * Without a group id the message uses the wrapped code from normalize. With a group id
             * it switches to a separate message that takes the escaped but unwrapped code and the
             * group id. The read-only area shows the text as a level-three heading.
             */
            private RichTextArea getDetailMessage(WorkSessionElement element) {
                String detailMessage =
                        Messages.message("workSession.undoSingleOperationPopup.confirmationMessage",
                                normalize(StringEscapeUtils.escapeHtml4(element.getElementCode())));

                if (element.getGroupId() != null) {
                    detailMessage =
                            Messages.message("workSession.undoSingleOperationPopup.confirmationMessageWithGroupId",
                                    StringEscapeUtils.escapeHtml4(element.getElementCode()),
                                    element.getGroupId());
                }
                RichTextArea label = new RichTextArea();
                label.setValue("<h3>" + detailMessage + "</h3>");
                label.setReadOnly(true);
                return label;
            }

            /**
             * Wraps long codes only for Chrome and only above 60 characters; all other codes are
             * returned unchanged. The code passed in is already HTML-escaped, so entities such as
             * "&amp;" count toward the length, and the "<br>" tags added here are inserted into
             * HTML.
             */
            private String normalize(final String elementCode) {
                StringBuilder newCode = new StringBuilder();
                int maxLength = 60;
                // Outside Chrome, or at 60 characters or fewer, the code is copied as it is.
                if (Page.getCurrent().getWebBrowser().isChrome() && elementCode.length() > maxLength) {
                    // Splitting on slashes drops trailing empty parts. Each part is written back
                    // followed by a slash, and the first part is also preceded by one.
                    String[] splitted = elementCode.split("/");
                    StringBuilder currentLine = new StringBuilder("/");
                    currentLine.append(splitted[0]);
                    currentLine.append("/");

                    for (int i = 1; i < splitted.length; i++) {
                        // A new line starts before a part when the current line plus that part
                        // would exceed 60 characters; the slash added after the part is not
                        // counted. Example: a line of 50 and a part of 10 gives 60, so the part
                        // stays and the line reaches 61. A part of 11 gives 61, so the line is
                        // flushed with a <br> first, and a part longer than 60 still stays whole
                        // on its own line.
                        if (currentLine.length() + splitted[i].length() > maxLength) {
                            newCode.append(currentLine);
                            newCode.append("<br>");
                            currentLine.delete(0, currentLine.length());
                        }
                        currentLine.append(splitted[i]);
                        currentLine.append("/");
                    }
                    // The last line is appended without a trailing <br>.
                    newCode.append(currentLine);
                } else {
                    newCode.append(elementCode);
                }
                return newCode.toString();
            }
        }
    }
}
