/*
 * Shows licences in a multi-select filter grid, with buttons to add licences and to delete the
 * selected ones. The presenter supplies the list data provider and handles add, show and delete.
 * Each column id is shared by the column, its filter configuration and the filter lookup, so the
 * three must stay in step. Any filter change, or a refresh, puts one predicate on the grid's
 * current provider, and that predicate reads the filter values each time it runs. The presenter
 * must be set before the grid is built, because building it asks the presenter for its data
 * provider.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.math.NumberUtils;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

class LicenseListView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {

    private static final long serialVersionUID = 620524100369238889L;

    private static final String LICENSE_NUMBER = "license_number";
    private static final String LICENSEE = "licensee";
    private static final String VALID_FROM = "valid_from";
    private static final String VALID_TO = "valid_to";
    private static final String PERMITTED_CPU_CORES = "permitted_cpu_cores";
    private static final String SPECIAL_CONDITIONS = "special_conditions";

    /**
     * Left out of serialization of the view.
     */
    private transient LicenseListPresenter presenter;
    private FilterGrid<LicenseListingDto> filterGrid;
    private Button removeButton;

    LicenseListView(LicenseListPresenter presenter) {
        super(Messages.message("license.licenses"));
        this.presenter = presenter;
        // Built after the presenter is assigned, because the grid takes its data provider from the
        // presenter.
        filterGrid = createFilterGrid();
        addButtons();
        addComponent(filterGrid.getGridComponent());
    }

    private void addButtons() {
        Button addLicenseButton = createAddLicenseButton();
        removeButton = createRemoveButton();

        addButton(addLicenseButton);
        addButton(removeButton);

        buildButtons();
    }

    private Button createAddLicenseButton() {
        Button button = PanelButtons.createAddButton(event -> presenter.addNewLicense(),
                Messages.message("license.buttons.new"));
        // Enabled only if the user has both the system-config right and the studio modification
        // right; this is checked once, when the button is created.
        button.setEnabled(containsProperRights());
        return button;
    }

    private boolean containsProperRights() {
        return UserRoleChecker.hasRight(SystemRights.SYSTEM_CONFIG_ACCESS.name()) && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    private Button createRemoveButton() {
        Button button = PanelButtons.createRemoveButtonWithShortcut(event -> removeLicenceEvent());
        // Set here and again in refresh(); nothing else updates it, so selecting rows does not
        // change it.
        button.setEnabled(isSelectedItemsAndRequireRight());
        return button;
    }

    private boolean isSelectedItemsAndRequireRight() {
        // True when the presenter's provider holds at least one item, selected or not, and the
        // user has the studio modification right.
        return !presenter.getDataProvider().getItems().isEmpty() && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    private void removeLicenceEvent() {
        // The ids are collected before the dialog opens, so a selection made while the dialog is
        // open does not change what gets deleted.
        List<Integer> selectedIds = filterGrid.getGridComponent().getSelectedItems()
                .stream()
                .map(LicenseListingDto::getId)
                .collect(Collectors.toList());

        ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.deletePopup.title"),
                Messages.message("license.buttons.delete.popup.confirmation", selectedIds.size()),
                result -> {
                    if (result) {
                        presenter.deleteLicenses(selectedIds);
                    }
                });
    }

    private FilterGrid<LicenseListingDto> createFilterGrid() {
        FilterGrid<LicenseListingDto> grid = Grids.<LicenseListingDto>nestedHyperonFilterMultiSelectGrid(this);

        Grid<LicenseListingDto> gridComponent = grid.getGridComponent();
        gridComponent.setSizeFull();

        addColumns(grid);

        gridComponent.setDataProvider(this.presenter.getDataProvider());

        // A click on a row opens that licence, passing its number and id read straight from the
        // row's fields.
        gridComponent.addItemClickListener(event -> presenter.showLicense(event.getItem().licenseNumber, event.getItem().id));

        // Each column id gets one filter: text filters for the number, licensee, CPU cores and
        // conditions, and date filters for the two validity dates.
        grid.addFilters(new FilterConfiguration.Builder()
                        .columnId(LICENSE_NUMBER)
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId(LICENSEE)
                        .create(),
                new DateFilterConfiguration.Builder()
                        .columnId(VALID_FROM)
                        .create(),
                new DateFilterConfiguration.Builder()
                        .columnId(VALID_TO)
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId(PERMITTED_CPU_CORES)
                        .create(),
                new FilterConfiguration.Builder()
                        .columnId(SPECIAL_CONDITIONS)
                        .create());

        return grid;
    }

    private void addColumns(FilterGrid<LicenseListingDto> grid) {
        Grid<LicenseListingDto> gridComponent = grid.getGridComponent();
        gridComponent
                .addColumn(LicenseListingDto::getLicenseNumber)
                .setCaption(Messages.message("license.properties.licenseNumber"))
                .setSortable(true)
                .setId(LICENSE_NUMBER);
        gridComponent
                .addColumn(LicenseListingDto::getLicensee)
                .setCaption(Messages.message("license.properties.licensee"))
                .setId(LICENSEE);
        // Dates show as ISO year-month-day, for example 2024-03-05; a null date shows as an empty
        // cell.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        gridComponent
                .addColumn(LicenseListingDto::getValidFrom, value -> value == null ? null : dateTimeFormatter.format(value))
                .setCaption(Messages.message("license.properties.validFrom"))
                .setSortable(true)
                .setId(VALID_FROM);
        gridComponent
                .addColumn(LicenseListingDto::getValidTo, value -> value == null ? null : dateTimeFormatter.format(value))
                .setCaption(Messages.message("license.properties.validTo"))
                .setSortable(true)
                .setId(VALID_TO);
        gridComponent
                .addColumn(LicenseListingDto::getPermittedCpuCores)
                .setCaption(Messages.message("license.properties.permittedCpuCores"))
                .setId(PERMITTED_CPU_CORES);
        gridComponent
                .addColumn(LicenseListingDto::getSpecialConditions)
                .setCaption(Messages.message("license.properties.specialConditions"))
                .setId(SPECIAL_CONDITIONS);
    }

    void clearFilters() {
        filterGrid.clearFilters();
    }

    void refresh() {
        Grid<LicenseListingDto> gridComponent = filterGrid.getGridComponent();
        // The presenter may return a new provider, and a new provider has no filter on it, so
        // filter() has to run after this call and not before.
        gridComponent.setDataProvider(this.presenter.getDataProvider());
        filter();
        gridComponent.getDataProvider().refreshAll();
        this.removeButton.setEnabled(isSelectedItemsAndRequireRight());
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    private void filter() {
        // The cast assumes the presenter's provider is list-based.
        ListDataProvider<LicenseListingDto> dataProvider = (ListDataProvider<LicenseListingDto>) this.filterGrid.getGridComponent().getDataProvider();
        // Clears what was set before, so only the predicate below applies.
        dataProvider.clearFilters();

        // The filter values are read inside the predicate, so the current values apply each time
        // the provider evaluates it.
        dataProvider.setFilter(dto -> {
            String licenseNumberFilter = normalizeValue((String) this.filterGrid.getFilterValue(LICENSE_NUMBER));
            String licenseeFilter = normalizeValue((String) this.filterGrid.getFilterValue(LICENSEE));
            String specialConditionFilter = normalizeValue((String) this.filterGrid.getFilterValue(SPECIAL_CONDITIONS));
            String cpuFilter = normalizeValue((String) this.filterGrid.getFilterValue(PERMITTED_CPU_CORES));
            LocalDate validFromFilter = (LocalDate) this.filterGrid.getFilterValue(VALID_FROM);
            LocalDate validToFilter = (LocalDate) this.filterGrid.getFilterValue(VALID_TO);
            // Text matches are case-insensitive substring checks. An empty or null filter
            // normalizes to "", and every string contains "", so that filter keeps every row.
            return normalizeValue(dto.getLicenseNumber()).contains(licenseNumberFilter) &&
                    normalizeValue(dto.getLicensee()).contains(licenseeFilter) &&
                    normalizeValue(dto.getSpecialConditions()).contains(specialConditionFilter) &&
                    cpuFilterMatches(cpuFilter, dto.getPermittedCpuCores()) &&
                    validFromFilterMatches(validFromFilter, dto.getValidFrom()) &&
                    validToFilterMatches(validToFilter, dto.getValidTo());
        });
    }

    private String normalizeValue(String value) {
        // Turns null into "", so rows with null fields still match an empty filter.
        return value == null ? "" : value.toLowerCase();
    }

    private boolean cpuFilterMatches(String cpuFilter, Integer dtoPermittedCores) {
        // A filter that is empty or not a number keeps every row. Otherwise only an exact match is
        // kept: "4" keeps rows with 4 cores and drops rows with null cores. "1.5" counts as a
        // number, but toLong falls back to Long.MIN_VALUE, so no row matches.
        return !NumberUtils.isCreatable(cpuFilter) || dtoPermittedCores != null && dtoPermittedCores == NumberUtils.toLong(cpuFilter, Long.MIN_VALUE);
    }

    private boolean validFromFilterMatches(LocalDate validFromFilter, LocalDate dtoValidFrom) {
        // Keeps licences that start on or after the filter date. With a filter of 2024-01-01, a
        // row starting 2024-01-01 is kept and one starting 2023-12-31 is dropped. A row with no
        // start date is dropped whenever the filter is set.
        return validFromFilter == null || dtoValidFrom != null && isAfterOrEquals(dtoValidFrom, validFromFilter);
    }

    private boolean validToFilterMatches(LocalDate validToFilter, LocalDate dtoValidTo) {
        // Keeps licences that end on or before the filter date. A row with no end date is dropped
        // whenever the filter is set.
        return validToFilter == null || dtoValidTo != null && isBeforeOrEquals(dtoValidTo, validToFilter);
    }

    private boolean isAfterOrEquals(LocalDate dtoValidFrom, LocalDate validFromFilter) {
        return dtoValidFrom.equals(validFromFilter) || dtoValidFrom.isAfter(validFromFilter);
    }

    private boolean isBeforeOrEquals(LocalDate dtoValidTo, LocalDate validToFilter) {
        return dtoValidTo.equals(validToFilter) || dtoValidTo.isBefore(validToFilter);
    }

    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    static class LicenseListingDto {
        /**
         * Id that deletion collects and that row clicks pass to the presenter; a primitive, so it
         * is never null.
         */
        private int id;
        private String licenseNumber;
        private String licensee;
        private LocalDate validFrom;
        private LocalDate validTo;
        /**
         * Nullable, so the CPU filter checks it for null before comparing.
         */
        private Integer permittedCpuCores;
        private String specialConditions;

        public LicenseListingDto() {
        }
    }


}
