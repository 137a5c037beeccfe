/*
 * Shows the system's users in a filterable grid with add, import and export buttons. The presenter
 * supplies the rows, the status choices and the actions. The view fills one ListDataProvider from
 * the presenter once and refills it in place when refreshGrid is called. The grid is built with
 * this view as its filter listener, so each filter change installs one predicate that reads every
 * filter field and is checked against each row. Clicking a row hands that user's id to the
 * presenter for editing.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.ui.authorization.users.UsersListPresenter.UserListingDto;
import pl.dormezo.mpp.ui.authorization.users.export.UsersExporterProgressWindow;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.CheckRightsUtil;

import static java.util.Comparator.naturalOrder;
import static java.util.stream.Collectors.joining;
import static pl.dormezo.hyperon.ui.component.factory.Layouts.fullSizeVerticalLayout;
import static pl.dormezo.mpp.ui.Messages.message;

class UsersListView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {

    private static final Logger log = LoggerFactory.getLogger(UsersListView.class);
    private static final long serialVersionUID = -2136939883498019966L;
    /**
     * Pattern for rendering the creation timestamp, down to seconds.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Column ids: the same strings key both the grid columns and their filters, so changing one
     * without the other breaks the filter lookups in filter().
     */
    private static final String PROPERTY_LOGIN = "login";
    private static final String PROPERTY_FNAME = "firstName";
    private static final String PROPERTY_LNAME = "lastName";
    private static final String PROPERTY_CREATE_DATE = "createDate";
    private static final String PROPERTY_STATUS = "status";
    private static final String PROPERTY_ROLES = "roles";
    /**
     * Transient, so the presenter is not written when the view is serialized and is null after
     * deserialization.
     */
    private transient UsersListPresenter presenter;
    private FilterGrid<UserListingDto> usersGrid;
    /**
     * Wraps the collection returned by the presenter. refreshGrid refills that same collection
     * instead of replacing the provider, so the filter set on it survives.
     */
    private ListDataProvider<UserListingDto> dataProvider;

    UsersListView(UsersListPresenter presenter) {
        super(message("settings.users.title"));
        // Must be set before initComponents, because building the grid calls presenter.getUsers
        // and presenter.getStatuses.
        this.presenter = presenter;
        initComponents();
    }

    private void initComponents() {
        setSizeFull();
        VerticalLayout mainLayout = fullSizeVerticalLayout();
        createButtons();
        // The buttons are created before the grid, but only the grid is added to mainLayout here.
        usersGrid = createUserGrid();
        Grid<UserListingDto> gridComponent = usersGrid.getGridComponent();
        mainLayout.addComponent(gridComponent);
        mainLayout.setExpandRatio(gridComponent, 0.5f);
        addComponent(mainLayout);
    }

    private FilterGrid<UserListingDto> createUserGrid() {
        // The view is passed in as the filter listener, so filter edits come back through
        // filterChanged.
        FilterGrid<UserListingDto> createdUsersGrid = new FilterGrid<>(this);
        Grid<UserListingDto> gridComponent = createdUsersGrid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setFooterVisible(false);
        gridComponent.setColumnReorderingAllowed(false);
        // dataProvider is assigned here, during construction, and refreshGrid and filter() rely on
        // it being non-null.
        dataProvider = createDataProvider();
        gridComponent.setDataProvider(dataProvider);
        addColumns(createdUsersGrid);
        // One filter per column id. Creation date takes a begin/end range and status a combo box
        // of presenter.getStatuses(); filter() reads these back as DateRange and UserStatus.
        createdUsersGrid.addFilters(
              new FilterConfiguration.Builder().columnId(PROPERTY_LOGIN).create(),
              new FilterConfiguration.Builder().columnId(PROPERTY_FNAME).create(),
              new FilterConfiguration.Builder().columnId(PROPERTY_LNAME).create(),
              new DateFilterConfiguration.Builder().rangeFilter(true).columnId(PROPERTY_CREATE_DATE).create(),
              new ComboBoxFilterConfiguration.Builder<UserStatus>().values(presenter.getStatuses())
                    .captionGenerator((status) -> status.toString())
                    .columnId(PROPERTY_STATUS)
                    .create(),
              new FilterConfiguration.Builder().columnId(PROPERTY_ROLES).create());
        // Clicking a row passes its id to the presenter to open that user for editing.
        gridComponent.addItemClickListener((event) -> presenter.editUser(event.getItem()
                                                                                                                                 .getId
                                                                                                                                       ()));
        return createdUsersGrid;
    }

    private ListDataProvider<UserListingDto> createDataProvider() {
        return new ListDataProvider<>(presenter.getUsers());
    }

    private void addColumns(FilterGrid<UserListingDto> usersGrid) {
        Grid<UserListingDto> gridComponent = usersGrid.getGridComponent();
        gridComponent.addColumn(UserListingDto::getLogin)
                     .setCaption(getCaption("settings.users.properties.login"))
                     .setId(PROPERTY_LOGIN);
        gridComponent.addColumn(UserListingDto::getFirstName)
                     .setCaption(getCaption("settings.users.properties.firstName"))
                     .setId(PROPERTY_FNAME);
        gridComponent.addColumn(UserListingDto::getLastName)
                     .setCaption(getCaption("settings.users.properties.lastName"))
                     .setId(PROPERTY_LNAME);
        // The raw date-time stays the column value and is only rendered with the pattern, so
        // filtering compares dates, not formatted text.
        gridComponent.addColumn(UserListingDto::getCreateDateTime, dateTime -> dateTime.format(
                    DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)))
                     .setCaption(getCaption("settings.users.properties.creationDate"))
                     .setWidth(200.0)
                     .setId(PROPERTY_CREATE_DATE);
        gridComponent.addColumn(UserListingDto::getStatus)
                     .setCaption(getCaption("settings.users.properties.status"))
                     .setId(PROPERTY_STATUS);
        // Roles are shown sorted and comma-joined, e.g. roles USER and ADMIN in any order render
        // as ADMIN,USER.
        gridComponent.addColumn(UserListingDto::getRoles, roles -> roles.stream()
                                                                                                                              .sorted(naturalOrder())
                                                                                                                              .collect(joining(",")))
                     .setCaption(getCaption("settings.users.properties.roles"))
                     .setId(PROPERTY_ROLES);
    }

    private String getCaption(String messageKey) {
        // Column headers come from the message bundle, upper-cased.
        return message(messageKey).toUpperCase();
    }

    private void createButtons() {
        addButton(createAddButton());
        addButton(createImportButton());
        addButton(createExportButton());
        // Called once, after all three buttons have been registered.
        buildButtons();
    }

    private Button createAddButton() {
        Button button = PanelButtons.createBasicAddButton((event) -> presenter.createNewUser());
        button.setDescription(message("settings.users.tooltips.new"));
        // Only the add button is gated by a right here; import and export stay enabled.
        button.setEnabled(CheckRightsUtil.hasSysConfigRolesWRight());
        return button;
    }

    private Button createImportButton() {
        return PanelButtons.createImportButtonWithBasicStyle(event -> presenter.importUsers());
    }

    private Button createExportButton() {
        return PanelButtons.createExportButtonWithBasicStyle(event -> exportButtonAction());
    }

    private void exportButtonAction() {
        // A new window is created on each click, and the view keeps no reference to it.
        UsersExporterProgressWindow progressBar = new UsersExporterProgressWindow(presenter.getService(), presenter.getCurrentProfileCode());
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(message("common.error"), message("settings.users.export.error"), Notification.Type.ERROR_MESSAGE);
        }

    }

    void refreshGrid() {
        // Refills the collection the provider already holds, then refreshAll makes the grid fetch
        // again. The current filter predicate stays applied.
        dataProvider.getItems().clear();
        dataProvider.getItems().addAll(presenter.getUsers());
        dataProvider.refreshAll();
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    private void filter() {
        dataProvider.clearFilters();

        // Filter values are read inside the predicate, so each row is checked against the fields
        // as they are when it is evaluated. Text filters are lower-cased substring checks, and a
        // null field becomes "", which every string contains.
        dataProvider.setFilter(dto -> {
            String loginFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_LOGIN));
            String firstNameFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_FNAME));
            String lastNameFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_LNAME));
            DateRange dateFilter = (DateRange) usersGrid.getFilterValue(PROPERTY_CREATE_DATE);
            UserStatus statusFilter = (UserStatus) usersGrid.getFilterValue(PROPERTY_STATUS);
            String roleFilter = normalizeValue((String) usersGrid.getFilterValue(PROPERTY_ROLES));

            // Example: a login filter of "Adm" becomes "adm" and matches login "sysADMIN". A role
            // filter of "edit" keeps a user if any single role contains it, and an empty role
            // filter skips the role check entirely.
            return normalizeValue(dto.getLogin()).contains(loginFilter) && normalizeValue(dto.getFirstName()).contains(firstNameFilter)
                         && normalizeValue(dto.getLastName()).contains(lastNameFilter)
                         && (roleFilter.isEmpty() || dto.getRoles().stream().anyMatch(role -> normalizeValue(role).contains(roleFilter)))
                         && dateRangeFilterMatches(dateFilter, dto.getCreateDateTime().toLocalDate())
                         && statusFilterMatches(statusFilter, dto.getStatus());
        });
    }

    private String normalizeValue(String value) {
        // Null maps to "", so both filter fields and row values can use contains without null
        // checks.
        return value == null ? "" : value.toLowerCase();
    }

    private boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
        return (dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate));
    }

    private boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
        return (dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate));
    }

    /**
     * Both ends are inclusive and each is optional. With only a begin date, rows created that day
     * or later pass. With both dates, the creation date must lie between them, the end day
     * included.
     */
    private boolean dateRangeFilterMatches(DateRange dateFilter, LocalDate dtoCreateDate) {
        boolean filterMatches = true;
        if (dateFilter.getBeginDate() != null) {
            filterMatches = isEqualOrAfter(dateFilter.getBeginDate(), dtoCreateDate);
        }
        if (dateFilter.getEndDate() != null) {
            filterMatches = filterMatches && isEqualOrBefore(dateFilter.getEndDate(), dtoCreateDate);
        }
        return filterMatches;
    }

    private boolean statusFilterMatches(UserStatus statusFilter, UserStatus dtoStatus) {
        // A null status means none was chosen, which keeps every row; otherwise the enum must
        // match exactly.
        return statusFilter == null || statusFilter == dtoStatus;
    }
}
