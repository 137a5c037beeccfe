/*
 * Builds a work session listing screen: a row of filter fields (element code, element types,
 * operations) with action buttons, above a multi-select grid of session listings whose column
 * filters narrow rows in memory. Reloading happens in updateWithFiltersAndSort, which refills the
 * grid's list data provider either with all sessions or with the presenter's results for the
 * chosen code, types and operations. Column filter changes arrive through filterChanged, which
 * installs a predicate on that same provider. The combined filter state can be serialized into a
 * dashboard entry and later restored through updateFilters.
 */
package pl.dormezo.mpp.ui.worksession;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBoxGroup;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.grid.filter.date.DateRangeFilterUtil;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.mp.parameter.filter.SessionFilters;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter.SessionListingDto;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;

/**
 * Passed into the grid factory as the filter group listener, so column filter changes come back
 * through filterChanged.
 */
public class WorkSessionsListView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {

  private static final Logger log = LoggerFactory.getLogger(WorkSessionsListView.class);
  private static final long serialVersionUID = 2624068450929295684L;

  /**
   * Pattern shared by the start and end date columns, giving second precision with no fraction.
   */
  private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * These ids name both grid columns and their filters, so addColumns, addFilters and every
   * getFilterValue or updateFilter call must use the same constants.
   */
  private static final String PROPERTY_START_DATE = "startDate";
  private static final String PROPERTY_END_DATE = "endDate";
  private static final String PROPERTY_STATUS = "status";
  private static final String PROPERTY_ID = "id";
  private static final String PROPERTY_USER = "userName";
  private static final String PROPERTY_REMOTE = "remote";
  private static final String PROPERTY_DESCRIPTION = "description";

  /**
   * Transient, so the presenter is left out of the view's serialized state.
   */
  private transient WorkSessionListPresenter presenter;

  // Grid with list view
  private FilterGrid<SessionListingDto> sessionGrid;
  /**
   * Its backing collection is cleared and refilled in place by updateWithFiltersAndSort and
   * resetClicked, while the predicate set in filter() applies on top of whatever it holds.
   */
  private ListDataProvider<SessionListingDto> sessionDataProvider;

  private TextField codeField;
  private CheckBoxGroup<MpElementType> typeField;
  private CheckBoxGroup<MpOperation> operationField;

  /**
   * Shown only while the grid selection contains at least one published session.
   */
  private Button parametersBtn;
  private Button functionsBtn;

  /**
   * The presenter must be assigned before initBody, because building the grid calls
   * presenter.getSessions and presenter.getStatuses.
   */
  WorkSessionsListView(WorkSessionListPresenter workSessionListPresenter) {
    super(Messages.message("treeMenu.workSession.list"));
    this.presenter = workSessionListPresenter;

    initBody();
  }

  /**
   * Order matters: initFilterSection creates parametersBtn and functionsBtn, which the selection
   * listener registered in initSessionsGrid toggles, and the grid is added after the filter row so
   * it sits below it.
   */
  protected void initBody() {
    addButtons();
    initFilterSection();
    initSessionsGrid();
  }

  private void addButtons() {
    addButton(getDashboardButton());
    buildButtons();
  }

  private Button getDashboardButton() {
    return PanelButtons.createDashboardButton(
        Messages.message("workSession.dashboard"),
        event -> dashboardButtonAction()
    );
  }

  /**
   * Stores a non-global filter named after the view title, whose content is the presenter's
   * serialized form of the current top-row and column filter values.
   */
  private void dashboardButtonAction() {
    ParameterFilterDto dto = new ParameterFilterDto();
    dto.setGlobal(false);
    dto.setName(Messages.message("treeMenu.workSession.list"));
    dto.setFilter(presenter.serialize(createSessionFilter()));

    ToDashboardWindow.processDashboardNewElement(new
        OrganizerParameter(dto, presenter.getParameterFilterService())
    );
  }

  /**
   * Merges the top-row fields with the grid's column filter values; the remote column filter is
   * not carried over, so it is absent when the filter is saved or restored.
   */
  private SessionFilter createSessionFilter() {
    SessionFilter sessionFilter = new SessionFilter(
        codeField.getValue(),
        typeField.getValue(),
        operationField.getValue()
    )
        .withUserName(sessionGrid.getFilterValue(PROPERTY_USER))
        .withStatus(sessionGrid.getFilterValue(PROPERTY_STATUS))
        .withDescription(sessionGrid.getFilterValue(PROPERTY_DESCRIPTION))
        .withId(sessionGrid.getFilterValue(PROPERTY_ID));

    // startDateFilter
    DateRange startDateFilter = sessionGrid.getFilterValue(PROPERTY_START_DATE);
    sessionFilter
        .withStartDateFrom(startDateFilter.getBeginDate())
        .withStartDateTo(startDateFilter.getEndDate());

    // endDateFilter
    DateRange endDateFilter = sessionGrid.getFilterValue(PROPERTY_END_DATE);
    sessionFilter
        .withEndDateFrom(endDateFilter.getBeginDate())
        .withEndDateTo(endDateFilter.getEndDate());
    return sessionFilter;
  }

  private void initFilterSection() {
    HorizontalLayout filterLayout = new HorizontalLayout();
    // MarginInfo takes top, right, bottom, left, so only a bottom margin separates the filter row
    // from the grid.
    filterLayout.setMargin(new MarginInfo(false, false, true, false));

    addFirstRowWithFilterFields(filterLayout);

    HorizontalLayout secondRow = addSecondRowWithButtons();
    filterLayout.addComponent(secondRow);
    // Bottom alignment lines the buttons up with the input parts of the captioned fields beside
    // them.
    filterLayout.setComponentAlignment(secondRow, Alignment.BOTTOM_LEFT);

    addComponent(filterLayout);
  }

  private HorizontalLayout addSecondRowWithButtons() {
    HorizontalLayout buttonsLayout = new HorizontalLayout();

    Button search = Buttons.styledButton(Messages.message("workSession.show.button"));
    // Search re-queries the presenter with the top-row fields; column filters are applied
    // separately in memory.
    search.addClickListener(event -> updateWithFiltersAndSort());
    buttonsLayout.addComponent(search);

    Button reset = Buttons.styledButton(Messages.message("workSession.reset.button"));
    reset.addClickListener(event -> resetClicked());
    buttonsLayout.addComponent(reset);

    parametersBtn = Buttons.styledButton(Messages.message("workSession.parameters.button"));
    // Hands every currently selected row to the presenter, not just the last clicked one.
    parametersBtn.addClickListener(event -> presenter.showParameters(
        sessionGrid.getGridComponent().getSelectedItems()
    ));
    // Hidden until the grid selection listener finds a published session.
    parametersBtn.setVisible(false);
    buttonsLayout.addComponent(parametersBtn);

    functionsBtn = Buttons.styledButton(Messages.message("workSession.functions.button"));
    functionsBtn.addClickListener(event -> presenter
        .showFunctions(sessionGrid.getGridComponent().getSelectedItems()));
    functionsBtn.setVisible(false);
    buttonsLayout.addComponent(functionsBtn);

    return buttonsLayout;
  }

  private void addFirstRowWithFilterFields(HorizontalLayout filterLayout) {
    codeField = new TextField(Messages.message("workSession.properties.elementCode"));
    filterLayout.addComponent(codeField);
    typeField = initTypeFiled();
    filterLayout.addComponent(typeField);
    operationField = initOperationField();
    filterLayout.addComponent(operationField);
  }

  private CheckBoxGroup<MpOperation> initOperationField() {
    CheckBoxGroup<MpOperation> checkBoxOperationField = new CheckBoxGroup<>(Messages
        .message("workSession.properties.operationType"));
    checkBoxOperationField.addStyleName("horizontal");
    // Offers every enum constant, with captions localized through Messages.enumMessage.
    checkBoxOperationField.setItems(MpOperation.values());
    checkBoxOperationField.setItemCaptionGenerator(Messages::enumMessage);
    return checkBoxOperationField;
  }

  private CheckBoxGroup<MpElementType> initTypeFiled() {
    CheckBoxGroup<MpElementType> checkBoxTypeField = new CheckBoxGroup<>(Messages
        .message("workSession.properties.elementType"));
    checkBoxTypeField.addStyleName("horizontal");
    checkBoxTypeField.setItems(MpElementType.values());
    checkBoxTypeField.setItemCaptionGenerator(Messages::enumMessage);
    return checkBoxTypeField;
  }

  private void initSessionsGrid() {
    // Multi-select grid with a filter row; this view is passed in so column filter changes reach
    // filterChanged.
    sessionGrid = Grids.nestedHyperonFilterMultiSelectGrid(this);
    Grid<SessionListingDto> gridComponent = sessionGrid.getGridComponent();

    gridComponent.setSizeFull();
    gridComponent.setFooterVisible(false);
    gridComponent.setColumnReorderingAllowed(false);
    // Registered before columns and data exist, and relies on the buttons already created in
    // initFilterSection.
    addSelectionMode(sessionGrid);

    addColumns(sessionGrid);

    sessionDataProvider = createSessionDataProvider();
    // The provider is attached before filters are added and the default status is set, so the
    // filter calls act on a grid that already has its data.
    gridComponent.setDataProvider(sessionDataProvider);
    addFilters(sessionGrid);
    initDefaultFilters();

    gridComponent.addItemClickListener(event -> presenter
        .itemSelected(event.getItem().getId())
    );
    gridComponent.setStyleGenerator(item ->
        generateSessionGridStyle(item)
    );
    addComponent(gridComponent);
    setContentRatio(gridComponent, 0.5f);
  }

  /**
   * Picks a row style from the status: OPEN gets the NEW style, REJECTED the DELETED style, and
   * any other status, for example PUBLISHED, returns null so the row keeps the default look.
   */
  private String generateSessionGridStyle(SessionListingDto dto) {
    WorkSessionStatus status = dto.getStatus();

    if (WorkSessionStatus.OPEN.equals(status)) {
      return HyperonGrid.StateStyle.NEW.getStyle();
    }
    if (WorkSessionStatus.REJECTED.equals(status)) {
      return HyperonGrid.StateStyle.DELETED.getStyle();
    }
    return null;
  }

  private void addSelectionMode(FilterGrid<SessionListingDto> sessionGrid) {
    Grid<SessionListingDto> gridComponent = sessionGrid.getGridComponent();
    // Visibility is recomputed from the whole selection on each change: selecting an OPEN and a
    // PUBLISHED session shows both buttons, and deselecting the PUBLISHED one hides them again.
    gridComponent.getSelectionModel()
        .addSelectionListener(
            event -> setPublishedSessionAdditionalButtonsVisibility(
                event.getAllSelectedItems().stream()
                    .anyMatch(dto -> WorkSessionStatus.PUBLISHED == dto.getStatus())));
  }

  private void setPublishedSessionAdditionalButtonsVisibility(boolean visible) {
    parametersBtn.setVisible(visible);
    functionsBtn.setVisible(visible);
  }

  private ListDataProvider<SessionListingDto> createSessionDataProvider() {
    // The presenter's collection becomes the provider's backing collection, which is later cleared
    // and refilled in place, so it has to be modifiable.
    return new ListDataProvider<>(presenter.getSessions());
  }

  private void addColumns(FilterGrid<SessionListingDto> sessionGrid) {
    Grid<SessionListingDto> gridComponent = sessionGrid.getGridComponent();

    gridComponent
        .addColumn(SessionListingDto::getUserName)
        .setCaption(getCaption("workSession.list.properties.user"))
        .setExpandRatio(12)
        .setId(PROPERTY_USER);
    // Unlike the end date column, this renderer formats without a null check, so each listed
    // session is expected to carry a start date.
    gridComponent
        .addColumn(SessionListingDto::getStartDate, item -> item
            .format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)))
        .setCaption(getCaption("workSession.list.properties.startDate"))
        .setWidth(200)
        .setSortable(true)
        .setId(PROPERTY_START_DATE);
    gridComponent
        .addColumn(
            SessionListingDto::getEndDate,
            dateTime -> {
              // Sessions without an end date show an empty cell instead of a formatted value.
              return dateTime == null ? null : dateTime.format(DateTimeFormatter
                  .ofPattern(DATE_TIME_FORMAT));
            }
        )
        .setCaption(getCaption("workSession.list.properties.endDate"))
        .setWidth(200)
        .setSortable(true)
        .setId(PROPERTY_END_DATE);
    gridComponent
        .addColumn(SessionListingDto::getId)
        .setCaption(getCaption("workSession.list.properties.id"))
        .setExpandRatio(10)
        .setSortable(true)
        .setId(PROPERTY_ID);
    // Displays the localized status text, while filtering in filter() compares the enum value
    // itself.
    gridComponent
        .addColumn(item -> Messages.enumMessage(item
            .getStatus()))
        .setCaption(getCaption("workSession.list.properties.status"))
        .setExpandRatio(10)
        .setId(PROPERTY_STATUS);
    gridComponent
        .addColumn(SessionListingDto::isRemote)
        .setCaption(getCaption("workSession.list.properties.remoteSession"))
        .setExpandRatio(10)
        .setId(PROPERTY_REMOTE);
    gridComponent
        .addColumn(SessionListingDto::getDescription)
        .setCaption(getCaption("workSession.list.properties.description"))
        .setExpandRatio(40)
        .setDescriptionGenerator(SessionListingDto::getDescription)
        .setId(PROPERTY_DESCRIPTION);
  }

  private String getCaption(String messageKey) {
    // Column captions are shown in upper case whatever the message text's case.
    return Messages.message(messageKey).toUpperCase();
  }

  private void addFilters(FilterGrid<SessionListingDto> sessionGrid) {
    // Each configuration is matched to a column by id; status choices come from the presenter and
    // remote choices are false and true, captioned by their toString values.
    sessionGrid.addFilters(
        new FilterConfiguration.Builder()
            .columnId(PROPERTY_USER)
            .create(),
        new DateFilterConfiguration.Builder()
            .rangeFilter(true)
            .columnId(PROPERTY_START_DATE)
            .create(),
        new DateFilterConfiguration.Builder()
            .rangeFilter(true)
            .columnId(PROPERTY_END_DATE)
            .create(),
        new FilterConfiguration.Builder()
            .columnId(PROPERTY_ID)
            .create(),
        new ComboBoxFilterConfiguration.Builder<WorkSessionStatus>()
            .values(presenter.getStatuses())
            .captionGenerator(Messages::enumMessage)
            .columnId(PROPERTY_STATUS)
            .create(),
        new ComboBoxFilterConfiguration.Builder<Boolean>()
            .values(Arrays.asList(Boolean.FALSE, Boolean.TRUE))
            .captionGenerator((item) -> item
                .toString())
            .columnId(PROPERTY_REMOTE)
            .create(),
        new FilterConfiguration.Builder()
            .columnId(PROPERTY_DESCRIPTION)
            .create()
    );
  }

  private void initDefaultFilters() {
    // Preselects OPEN in the status column filter; resetClicked calls this again to restore that
    // default.
    sessionGrid.updateFilter(PROPERTY_STATUS, WorkSessionStatus.OPEN);
  }

  /**
   * Restores a saved filter: clears the predicate, fills the top-row fields, reloads from the
   * presenter, then writes the column filters. Status is always written, even when null, while
   * dates, user, id and description are written only when present, so otherwise the grid keeps its
   * current values for them.
   */
  void updateFilters(SessionFilters filter) {
    sessionDataProvider.clearFilters();
    SessionFilter sessionFilter = filter.getSessionFilter();
    codeField.setValue(sessionFilter.getCode());
    typeField.setValue(sessionFilter.getTypes());
    operationField.setValue(sessionFilter.getOperations());
    updateWithFiltersAndSort();

    sessionGrid.updateFilter(PROPERTY_STATUS, sessionFilter.getStatus());

    // A start date range is written when at least one of its two bounds is set.
    if (sessionFilter.getStartDateFrom() != null || sessionFilter.getStartDateTo() != null) {
      sessionGrid.updateFilter(
          PROPERTY_START_DATE,
          DateRange.between(sessionFilter.getStartDateFrom(), sessionFilter.getStartDateTo())
      );
    }
    if (sessionFilter.getEndDateFrom() != null || sessionFilter.getEndDateTo() != null) {
      sessionGrid.updateFilter(
          PROPERTY_END_DATE,
          DateRange.between(sessionFilter.getEndDateFrom(), sessionFilter.getEndDateTo())
      );
    }
    if (sessionFilter.getUserName() != null) {
      sessionGrid.updateFilter(PROPERTY_USER, sessionFilter.getUserName());
    }
    if (sessionFilter.getId() != null) {
      sessionGrid.updateFilter(PROPERTY_ID, sessionFilter.getId());
    }
    if (sessionFilter.getDescription() != null) {
      sessionGrid.updateFilter(PROPERTY_DESCRIPTION, sessionFilter.getDescription());
    }
  }

  @Override
  public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
    filter();
  }

  private void filter() {
    sessionDataProvider.clearFilters();
    // Filter values are read inside the predicate, so each evaluation uses the grid's filter
    // values at that moment rather than a snapshot.
    sessionDataProvider.setFilter(item -> {
      String usernameFilter = normalizeValue(sessionGrid.getFilterValue(PROPERTY_USER));
      DateRange startDateFilter = sessionGrid.getFilterValue(PROPERTY_START_DATE);
      DateRange endDateFilter = sessionGrid.getFilterValue(PROPERTY_END_DATE);
      String idFilter = sessionGrid.getFilterValue(PROPERTY_ID);
      WorkSessionStatus statusFilter = sessionGrid.getFilterValue(PROPERTY_STATUS);
      Boolean remoteFilter = sessionGrid.getFilterValue(PROPERTY_REMOTE);
      String descriptionFilter = normalizeValue(sessionGrid.getFilterValue(PROPERTY_DESCRIPTION));

      // Text matching is case-insensitive substring matching: filter "Ann" matches user "joanna"
      // because both become lowercase, and an empty or null filter becomes "" and matches every
      // row.
      return normalizeValue(item.getUserName()).contains(usernameFilter) &&
          normalizeValue(item.getDescription()).contains(descriptionFilter) &&
          DateRangeFilterUtil.dateFilterMatches(startDateFilter, item.getStartDate()) &&
          endDateFilterMatches(endDateFilter, item.getEndDate()) &&
          idFilterMatches(idFilter, item.getId()) &&
          statusFilterMatches(statusFilter, item.getStatus()) &&
          remoteFilterMatches(remoteFilter, item.isRemote());
    });
  }

  private String normalizeValue(String value) {
    return value == null ? "" : value.toLowerCase();
  }

  /**
   * Sessions that have no end date always pass the end date filter, whatever range is set.
   */
  private boolean endDateFilterMatches(DateRange endDateFilter, LocalDateTime dtoEndDate) {
    if (dtoEndDate == null) {
      return true;
    }
    return DateRangeFilterUtil.dateFilterMatches(endDateFilter, dtoEndDate);
  }

  private boolean idFilterMatches(String idFilter, int dtoId) {
    // A non-numeric or null id filter is ignored, while a numeric one matches as a decimal prefix:
    // "12" matches ids 12 and 123 but not 312.
    return !NumberUtils.isCreatable(idFilter) || String.valueOf(dtoId).startsWith(idFilter);
  }

  private boolean statusFilterMatches(WorkSessionStatus statusFilter,
                                      WorkSessionStatus dtoStatus) {
    // A null filter accepts every status, otherwise enum constants are compared by identity.
    return statusFilter == null || statusFilter == dtoStatus;
  }

  private boolean remoteFilterMatches(Boolean remoteFilter, boolean dtoRemote) {
    // Once remoteFilter is known to be non-null, the comparison with the primitive unboxes it, so
    // only the chosen true or false value passes.
    return remoteFilter == null || remoteFilter == dtoRemote;
  }

  /**
   * Clears the top-row fields, reloads all sessions into the same backing collection and restores
   * the default OPEN status filter; the other column filters are left as they were.
   */
  private void resetClicked() {
    codeField.setValue("");
    typeField.clear();
    operationField.clear();
    sessionDataProvider.getItems().clear();
    sessionDataProvider.getItems().addAll(presenter.getSessions());
    initDefaultFilters();
  }

  private void updateWithFiltersAndSort() {
    // Copies the selections into new lists so an unset field becomes an empty list rather than
    // null.
    List<MpElementType> types = new ArrayList<>();
    if (typeField.getValue() != null) {
      types.addAll(typeField.getValue());
    }
    List<MpOperation> operations = new ArrayList<>();
    if (typeField.getValue() != null) {
      operations.addAll(operationField.getValue());
    }

    sessionDataProvider.getItems().clear();
    // With a blank code and no types or operations chosen the full list is loaded; any criterion,
    // for example only one element type checked, switches to the presenter's filtered query.
    if (!StringUtils.isNotBlank(codeField.getValue()) && types.isEmpty() && operations.isEmpty()) {
      sessionDataProvider.getItems().addAll(presenter.getSessions());
    } else {
      sessionDataProvider.getItems().addAll(
          presenter.getWorkSessionsHeadersBy(codeField.getValue(), types, operations));
    }
    // Needed because the backing collection was changed in place, and the grid redraws only after
    // the provider is refreshed.
    sessionDataProvider.refreshAll();
  }

  /**
   * Reuses the search path, so a refresh keeps the current code, type and operation criteria.
   */
  public void refresh() {
    updateWithFiltersAndSort();
  }
}
