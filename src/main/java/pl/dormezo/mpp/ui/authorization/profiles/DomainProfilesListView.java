/*
 * Shows the domain profiles in a two-column grid with per-column text filters inside a panel that
 * has an add button. The presenter supplies the list when the view is built and again on each
 * refreshGrid call, which refills the same ListDataProvider in place so the grid and any active
 * filter stay attached to it. The view listens to its own FilterGrid, and each filter change
 * installs one predicate that reads both filter fields. Row clicks and the add button are passed
 * on to the presenter.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

public class DomainProfilesListView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {

    private static final long serialVersionUID = 7566392449871569246L;

    private static final String PROPERTY_CODE = "code";
    private static final String PROPERTY_DESCRIPTION = "description";

    /**
     * Being transient, the presenter is left out when the view is serialized.
     */
    private transient DomainProfilesListPresenter presenter;
    private ListDataProvider<DomainProfileDto> profileDataProvider;
    private FilterGrid<DomainProfileDto> profileGrid;

    DomainProfilesListView(DomainProfilesListPresenter presenter) {
        super(Messages.message("treeMenu.settings.profiles"));
        // The presenter must be assigned before initComponents, because building the grid's data
        // provider already calls presenter.getProfiles().
        this.presenter = presenter;
        initComponents();
    }

    private void initComponents() {
        setSizeFull();
        VerticalLayout mainLayout = Layouts.fullSizeVerticalLayout();
        createButtons();

        profileGrid = createProfileGrid();
        Grid<DomainProfileDto> gridComponent = profileGrid.getGridComponent();
        mainLayout.addComponent(gridComponent);
        // The grid is the only component given a ratio, so it takes all the space the layout has
        // left.
        mainLayout.setExpandRatio(gridComponent, 0.5F);
        addComponent(mainLayout);
    }

    private void createButtons() {
        addButton(createAddButton());
        buildButtons();
    }

    private Button createAddButton() {
        Button button = PanelButtons.createBasicAddButton(event -> presenter.newProfile());
        button.setDescription(Messages.message("settings.profiles.tooltips.new"));
        // The right is checked once, when the button is built; a later change of rights does not
        // re-enable or disable it.
        button.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return button;
    }

    private FilterGrid<DomainProfileDto> createProfileGrid() {
        // This view is passed as the FilterGroupListener, which is how filter changes reach
        // filterChanged.
        FilterGrid<DomainProfileDto> profilesGrid = new FilterGrid<>(this);
        Grid<DomainProfileDto> gridComponent = profilesGrid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setColumnReorderingAllowed(false);
        // The provider is kept in a field because refreshGrid and filter both work on this same
        // instance later.
        profileDataProvider = createProfileDataProvider();
        gridComponent.setDataProvider(profileDataProvider);
        addColumns(profilesGrid);

        // The filter column ids must equal the ids given in addColumns, since filter reads the
        // values back by PROPERTY_CODE and PROPERTY_DESCRIPTION.
        profilesGrid.addFilters(
                new FilterConfiguration.Builder().columnId(PROPERTY_CODE).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_DESCRIPTION).create()
        );

        gridComponent.addItemClickListener(event -> presenter.showProfileDetails(event.getItem()));
        return profilesGrid;
    }

    private void addColumns(FilterGrid<DomainProfileDto> grid) {
        Grid<DomainProfileDto> gridComponnet = grid.getGridComponent();
        gridComponnet.addColumn(DomainProfileDto::getCode)
                .setCaption(getCaption("settings.profiles.properties.code"))
                .setId(PROPERTY_CODE);
        gridComponnet.addColumn(DomainProfileDto::getDescription)
                .setCaption(getCaption("settings.profiles.properties.description"))
                .setId(PROPERTY_DESCRIPTION);
    }

    private String getCaption(String messageKey) {
        return Messages.message(messageKey).toUpperCase();
    }

    private ListDataProvider<DomainProfileDto> createProfileDataProvider() {
        // ListDataProvider keeps the collection returned by the presenter as its backing store
        // without copying it, and refreshGrid later clears and refills that same collection.
        return new ListDataProvider<>(presenter.getProfiles());
    }

    void refreshGrid() {
        // Clearing and refilling the backing collection keeps the installed filter, and refreshAll
        // then makes the grid fetch the new items.
        profileDataProvider.getItems().clear();
        profileDataProvider.getItems().addAll(presenter.getProfiles());
        profileDataProvider.refreshAll();
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    private void filter() {
        // Old predicates are removed first, so only the one built below applies.
        profileDataProvider.clearFilters();

        // Both filter values are read each time the predicate runs, not when it is created, so it
        // always sees the current text. Matching is a case-insensitive substring test: code filter
        // "Ab" keeps code "XABC", because "xabc" contains "ab". An empty or null filter becomes
        // "", which every value contains.
        profileDataProvider.setFilter((SerializablePredicate<DomainProfileDto>) dto -> {
            String codeFilter = normalizeValue((String) profileGrid.getFilterValue(PROPERTY_CODE));
            String descriptionFilter = normalizeValue((String) profileGrid.getFilterValue(PROPERTY_DESCRIPTION));

            return normalizeValue(dto.getCode()).contains(codeFilter)
                    && normalizeValue(dto.getDescription()).contains(descriptionFilter);
        });
    }

    private String normalizeValue(String value) {
        // Mapping null to "" means an item with no code or description passes only when that
        // column's filter is empty.
        return value == null ? "" : value.toLowerCase();
    }
}
