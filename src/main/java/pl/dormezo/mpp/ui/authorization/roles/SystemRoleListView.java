/*
 * Shows the system roles in a filterable grid inside a panel that has add, import and export
 * buttons. Rows come from an in-memory list provider filled from the presenter's sorted roles, and
 * refreshTable refills that same collection when the presenter reshows the view or an import
 * finishes. Each filter change installs a predicate that reads the current filter fields per row,
 * matching code, description, user logins and creation day together. Row clicks and the add button
 * go to the presenter, which fires the show events. Export runs here, reporting failures as an
 * error notification.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.hyperon.ui.component.dialog.GridCellDetailsPopup;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.authorization.roles.export.RolesExporterProgressWindow;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.CheckRightsUtil;
import pl.dormezo.mpp.utils.DateUtil;

class SystemRoleListView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {
    private static final Logger log = LoggerFactory.getLogger(SystemRoleListView.class);

    private static final long serialVersionUID = -1300997927691108856L;

    /**
     * A joined login list longer than this many characters goes through GridCellDetailsPopup
     * instead of a plain Label.
     */
    private static final int MAX_CHARS_OF_USER_LIST = 110;

    /**
     * Transient, so Java serialization of the view skips the presenter.
     */
    private transient SystemRoleListPresenter presenter;

    private VerticalLayout mainLayout;
    private FilterGrid<SystemRole> rolesGrid;
    private ListDataProvider<SystemRole> rolesDataProvider;

    SystemRoleListView(SystemRoleListPresenter presenter) {
        super(Messages.message("settings.roles.title"));
        this.presenter = presenter;
        initComponents();
    }

    /**
     * Buttons are created before the grid, so the panel's button bar is built before the table is
     * added.
     */
    private void initComponents() {
        setSizeFull();

        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);

        createButtons();
        initRolesTable();

        addComponent(mainLayout);
    }

    /**
     * Column reordering is turned off. The filter column ids must match those set in addColumns.
     */
    private void initRolesTable() {
        rolesGrid = new FilterGrid<>(this);
        Grid<SystemRole> gridComponent = rolesGrid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setFooterVisible(false);
        gridComponent.setColumnReorderingAllowed(false);

        rolesDataProvider = new ListDataProvider<>(presenter.getRoles());
        rolesDataProvider.setSortOrder(SystemRole::getCode, SortDirection.ASCENDING);
        gridComponent.setDataProvider(rolesDataProvider);
        addColumns(rolesGrid);

        rolesGrid.addFilters(new FilterConfiguration.Builder().columnId("code").create(),
            new FilterConfiguration.Builder().columnId("description").create(),
            new DateFilterConfiguration.Builder().columnId("createDate").create(),
            new FilterConfiguration.Builder().columnId("users").create());

        gridComponent.addItemClickListener(event -> presenter.editRole(event.getItem()));

        mainLayout.addComponent(gridComponent);
        mainLayout.setExpandRatio(gridComponent, 0.5f);
    }

    private void addColumns(FilterGrid<SystemRole> rolesGrid) {
        Grid<SystemRole> gridComponent = rolesGrid.getGridComponent();
        gridComponent.addColumn(SystemRole::getCode)
            .setCaption(getCaption("settings.roles.properties.code"))
            .setExpandRatio(3)
            .setId("code");
        gridComponent.addColumn(SystemRole::getDescription)
            .setCaption(getCaption("settings.roles.properties.description"))
            .setExpandRatio(7)
            .setId("description");
        gridComponent.addColumn((SystemRole s) -> convertToLocalDate(s.getCreateDate()))
            .setCaption(getCaption("settings.roles.properties.creationDate"))
            .setWidth(160)
            .setId("createDate");
        // Logins are sorted with UserUtils.userLoginComparator and joined with ", ". For example,
        // users bnowak and akowal give "akowal, bnowak" (14 characters), shown as a Label.
        gridComponent.addComponentColumn((SystemRole dto) -> {
            String usersString = dto
                .getUsers()
                .stream()
                .sorted(UserUtils.userLoginComparator)
                .map(SystemUser::getLogin)
                .collect(Collectors.joining(", "));
            return usersString.length() > MAX_CHARS_OF_USER_LIST ? GridCellDetailsPopup
                .createCellWithPopup(usersString, dto.getCode(), MAX_CHARS_OF_USER_LIST) : new Label(usersString);
        })
            .setCaption(getCaption("settings.roles.properties.users"))
            .setWidth(730)
            .setId("users");
    }

    private String getCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    private LocalDate convertToLocalDate(Date date) {
        return DateUtil.convertToLocalDate(date);
    }

    /**
     * buildButtons runs after all three buttons are added. Only the add button is gated by a right
     * here; import and export are always enabled.
     */
    private void createButtons() {
        addButton(createAddButton());
        addButton(createImportButton());
        addButton(createExportButton());
        buildButtons();
    }

    /**
     * Enabled only with the roles write right checked by CheckRightsUtil.
     */
    private Button createAddButton() {
        Button button = PanelButtons
            .createBasicAddButton(event -> presenter.createNewRole());
        button.setDescription(Messages.message("settings.roles.tooltips.new"));
        button.setEnabled(CheckRightsUtil.hasSysConfigRolesWRight());
        return button;
    }

    private Button createImportButton() {
        return PanelButtons.createImportButtonWithBasicStyle(event -> presenter
            .importRoles());
    }

    private Button createExportButton() {
        return PanelButtons.createExportButtonWithBasicStyle(event -> exportButtonAction
            ());
    }

    /**
     * The window is given the presenter's services and current profile code. If start throws, the
     * error is logged and shown as an error notification, and the view stays unchanged.
     */
    private void exportButtonAction() {
        RolesExporterProgressWindow progressBar =
            new RolesExporterProgressWindow(presenter.getRoleService(), presenter.getRightService(), presenter
                .getCurrentProfileCode());
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"), Messages.message("settings.roles.export.error"),
                Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Called by the presenter when the view is shown again and after an import. It reuses the
     * provider's collection, so the sort order and filter persist.
     */
    void refreshTable() {
        rolesDataProvider.getItems().clear();
        rolesDataProvider.getItems().addAll(presenter.getRoles());
        rolesDataProvider.refreshAll();
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    /**
     * The previous predicate is removed first, so only one filter is active at a time. Filter
     * values are read on each evaluation, not captured when the filter is set.
     */
    private void filter() {
        rolesDataProvider.clearFilters();
        rolesDataProvider.setFilter((SerializablePredicate<SystemRole>) (SystemRole value) -> {
            SystemRole dto = value;
            String codeFilter = normalizeValue((String) rolesGrid.getFilterValue("code"));
            String descriptionFilter = normalizeValue((String) rolesGrid.getFilterValue("description"));
            LocalDate createdFromFilter = (LocalDate) rolesGrid.getFilterValue("createDate");
            String usersFilter = normalizeValue((String) rolesGrid.getFilterValue("users"));

            return filterMatches(codeFilter, dto.getCode())
                && filterMatches(descriptionFilter, dto.getDescription())
                && userFilterMatches(usersFilter, dto.getUsers())
                && createdFromFilterMatches(createdFromFilter, dto.getCreateDate());
        });
    }

    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    private boolean filterMatches(String filter, String value) {
        return normalizeValue(value).contains(filter);
    }

    /**
     * A role with no users passes only an empty filter. Otherwise some user's login must contain
     * the filter. For example, users {jkowal} pass "kow", and an empty user set fails "kow".
     */
    private boolean userFilterMatches(String filter, Collection<SystemUser> users) {
        return (users.isEmpty() && StringUtils.equals("", filter)) ||
            users.stream().anyMatch(user -> user.getLogin().toLowerCase().contains(filter));
    }

    /**
     * With no date chosen, every role passes. Otherwise only roles created on exactly that day
     * pass.
     */
    private boolean createdFromFilterMatches(LocalDate createdFromFilter, Date dtoCreateDate) {
        return createdFromFilter == null || convertToLocalDate(dtoCreateDate).equals(createdFromFilter);
    }
}
