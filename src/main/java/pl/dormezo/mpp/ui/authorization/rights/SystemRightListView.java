/*
 * Shows the system rights in a grid that can be filtered, inside a panel with an add button. The
 * grid reads from an in-memory list provider that is filled once from the presenter when the view
 * is built. Later, refreshGrid refills that same collection, so the grid binding, sort order and
 * active filter stay in place. Each change to a filter installs a predicate that reads the grid's
 * current filter values for every row, and a row passes only if all four conditions hold. Clicking
 * a row, or the add button, hands control to the presenter's editRight.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.hyperon.ui.component.dialog.GridCellDetailsPopup;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.utils.DateUtil;

public class SystemRightListView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {
    private static final long serialVersionUID = 1747594655246566285L;

    /**
     * A joined role list longer than this many characters is rendered through GridCellDetailsPopup
     * with this limit instead of as a plain Label.
     */
    private static final int MAX_CHARS_OF_ROLE_LIST = 65;

    /**
     * Marked transient, so Java serialization of the component skips it.
     */
    private transient SystemRightListPresenter presenter;

    private VerticalLayout mainLayout;
    private FilterGrid<SystemRightDto> rightsFilterGrid;
    private ListDataProvider<SystemRightDto> rightsDataProvider;

    SystemRightListView(SystemRightListPresenter presenter) {
        super(Messages.message("treeMenu.settings.rights"));
        this.presenter = presenter;
        initComponents();
    }

    /**
     * Refills the provider's own backing collection instead of building a new provider, so sort
     * and filter settings survive; refreshAll then makes the grid query again. This needs the list
     * returned by presenter.getRights() at construction to be modifiable.
     */
    void refreshGrid() {
        rightsDataProvider.getItems().clear();
        rightsDataProvider.getItems().addAll(presenter.getRights());
        rightsDataProvider.refreshAll();
    }

    /**
     * The add button is created before the grid, and mainLayout is added to the panel only after
     * the grid is inside it.
     */
    private void initComponents() {
        setSizeFull();

        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();

        createAddButton();
        initRightsTable();

        addComponent(mainLayout);
    }

    /**
     * Filters are looked up by column id, so the ids passed to addFilters must equal the ids set
     * in addColumns ("code", "description", "createDate", "roles").
     */
    private void initRightsTable() {
        rightsFilterGrid = new FilterGrid<>(this);
        Grid<SystemRightDto> gridComponent = rightsFilterGrid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setFooterVisible(false);
        addColumns(rightsFilterGrid);

        rightsDataProvider = new ListDataProvider<>(presenter.getRights());
        // The default ascending order by code applies whatever order presenter.getRights()
        // returns.
        rightsDataProvider.setSortOrder(SystemRightDto::getCode, SortDirection.ASCENDING);
        gridComponent.setDataProvider(rightsDataProvider);

        gridComponent.addItemClickListener(event -> presenter.editRight(event.getItem()));
        rightsFilterGrid.addFilters(
            new FilterConfiguration.Builder().columnId("code").create(),
            new FilterConfiguration.Builder().columnId("description").create(),
            new DateFilterConfiguration.Builder().columnId("createDate").create(),
            new FilterConfiguration.Builder().columnId("roles").create()
        );

        mainLayout.addComponent(gridComponent);
        // mainLayout holds only this grid, so it takes all spare height.
        mainLayout.setExpandRatio(gridComponent, 0.5f);
    }

    private void addColumns(FilterGrid<SystemRightDto> rightsFilterGrid) {
        Grid<SystemRightDto> gridComponent = rightsFilterGrid.getGridComponent();

        gridComponent.addColumn(SystemRightDto::getCode)
            .setCaption(getCaption("settings.rights.properties.code"))
            .setExpandRatio(3)
            .setMinimumWidth(180)
            .setId("code");

        gridComponent.addColumn(SystemRightDto::getDescription)
            .setCaption(getCaption("settings.rights.properties.description"))
            .setExpandRatio(7)
            .setMinimumWidth(420)
            .setId("description");

        // Shown as a LocalDate, which is the same day-level value that createdFromFilterMatches
        // compares against.
        gridComponent.addColumn(s -> convertToLocalDate(s.getCreateDate()))
            .setCaption(getCaption("settings.rights.properties.creationDate"))
            .setWidth(160)
            .setId("createDate");

        // Role codes are sorted with ROLE_BY_CODE_ORDER and joined with ", ". For example, two
        // roles ADMIN and USER give "ADMIN, USER" (11 characters), which fits under 65 and becomes
        // a Label.
        gridComponent.addComponentColumn(dto -> {
            String rolesString = dto
                .getRoles()
                .stream()
                .sorted(SystemRole.ROLE_BY_CODE_ORDER)
                .map(SystemRole::getCode)
                .collect(Collectors.joining(", "));
            return rolesString.length() > MAX_CHARS_OF_ROLE_LIST ?
                GridCellDetailsPopup.createCellWithPopup(rolesString, dto.getCode(), MAX_CHARS_OF_ROLE_LIST) :
                new Label(rolesString);
        })
            .setCaption(getCaption("settings.rights.properties.roles"))
            .setWidth(580)
            .setId("roles");
    }

    private String getCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    /**
     * Passing null to editRight means a new right rather than an existing one. The button is
     * enabled only when the user holds the modification right, and buildButtons runs after the
     * button is added.
     */
    protected void createAddButton() {
        Button newRightButton = PanelButtons
            .createBasicAddButton(event -> presenter.editRight(null));
        newRightButton.setDescription(Messages.message("settings.roles.tooltips.new"));
        newRightButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        addButton(newRightButton);

        buildButtons();
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    /**
     * Clearing first prevents predicates from stacking across filter changes. The predicate itself
     * holds no values: it reads the filter fields each time it runs.
     */
    private void filter() {
        rightsDataProvider.clearFilters();
        rightsDataProvider.setFilter(right -> matchFilter(right));
    }

    /**
     * Text filters are lowercased, and a missing value becomes "". Because every string contains
     * "", an empty filter field lets every row through on that column.
     */
    private boolean matchFilter(SystemRightDto dto) {
        String codeFilter = normalizeValue((String) rightsFilterGrid.getFilterValue("code"));
        String descriptionFilter = normalizeValue((String) rightsFilterGrid.getFilterValue("description"));
        LocalDate createdFromFilter = (LocalDate) rightsFilterGrid.getFilterValue("createDate");
        String rolesFilter = normalizeValue((String) rightsFilterGrid.getFilterValue("roles"));

        return filterMatches(codeFilter, dto.getCode())
            && filterMatches(descriptionFilter, dto.getDescription())
            && rolesFilterMatches(rolesFilter, dto.getRoles())
            && createdFromFilterMatches(createdFromFilter, dto.getCreateDate());
    }

    private LocalDate convertToLocalDate(Date date) {
        return DateUtil.convertToLocalDate(date);
    }

    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    /**
     * A null value is normalized to "", so it matches only an empty filter. For example, filter
     * "adm" against code "SYS_ADMIN" compares "sys_admin".contains("adm"), which is true.
     */
    private boolean filterMatches(String filter, String value) {
        return normalizeValue(value).contains(filter);
    }

    /**
     * A right with no roles passes only when the roles filter is empty. Otherwise at least one
     * role code must contain the filter. For example, roles {ADMIN} with filter "dm" pass, and
     * roles {} with filter "dm" do not.
     */
    private boolean rolesFilterMatches(String rolesFilter, Collection<SystemRole> roles) {
        return (CollectionUtils.isEmpty(roles) && StringUtils.equals("", rolesFilter))
            || isSystemRoleContainsRolesFilter(rolesFilter, roles);
    }

    private boolean isSystemRoleContainsRolesFilter(String rolesFilter, Collection<SystemRole> roles) {
        return roles.stream().anyMatch(role -> role.getCode().toLowerCase().contains(rolesFilter));
    }

    /**
     * Passes every row when no date is chosen; otherwise only rights created on exactly that day.
     */
    private boolean createdFromFilterMatches(LocalDate createdFromFilter, Date dtoCreateDate) {
        return createdFromFilter == null || convertToLocalDate(dtoCreateDate).equals(createdFromFilter);
    }
}
