/*
 * Lets a user pick a region and then choose which of its versions go into a pack step, mapping
 * each chosen from-version to an editable to-version. The region combo box drives loading of that
 * region's versions through RegionService into allVersions. The grid's ListDataProvider holds the
 * chosen VersionToVersionDto rows, and selectedVersions holds the matching RegionVersionDto
 * objects; each add, remove and reset updates both lists together. The nested RegionVersionWindow
 * offers the loaded versions not yet chosen, with filters, and adds the picked ones as rows. After
 * each change, updateSelected writes the rows back to the GuiPackStepBean and, when the layout
 * sits inside a DefaultBody, refreshes its files and versions values.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.VersionToVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.button.ContextHelpButton;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;

class RegionVersionGrid extends VerticalLayout {

    private static final long serialVersionUID = -9222460200643665684L;
    /**
     * Shared step state: read at start for the saved region and selections, and written by
     * updateSelected and markRegionComboBoxAsNotValid.
     */
    private final transient GuiPackStepBean step;
    private final transient RegionService regionService;
    /**
     * All region versions of the selected region.
     */
    private List<RegionVersionDto> allVersions = new ArrayList<>();
    /**
     * Region versions already shown as rows, kept in line with the provider's items so
     * getLastVersions can exclude them and createSelectVersionWindow can compare counts.
     */
    private List<RegionVersionDto> selectedVersions = new ArrayList<>();
    /**
     * Always built over a fresh ArrayList, which the casts in updateSelected rely on;
     * setProperlyValuesForRegion replaces it with a new one.
     */
    private ListDataProvider<VersionToVersionDto> provider;
    private Grid<VersionToVersionDto> grid;
    private Button addVersions;
    private ComboBox<String> regionSelection;
    /**
     * Profile whose regions are read; a blank value also feeds isMultiLoad and can disable the
     * combo in fillRegionVersionProvider.
     */
    private String profileCode;
    private List<String> regions;
    private Binder<StringHolder> regionComboBoxBinder;
    private String currentProfileCode;


    RegionVersionGrid(GuiPackStepBean step, RegionService regionService, List<String> regions, String profile, String currentProfileCode) {
        this.step = step;
        this.regionService = regionService;
        profileCode = profile;
        this.regions = regions;
        this.currentProfileCode = currentProfileCode;
        setMargin(false);

        // Order matters: the button layout creates regionSelection and addVersions first, since
        // fillRegionVersionProvider may disable the combo. The grid is built last so it can bind
        // the provider filled by initContainer.
        initButtonLayout();
        initContainer();
        initGrid();
    }

    private void initContainer() {
        provider = new ListDataProvider<>(new ArrayList<>());
        // Rows are restored only when the step already holds saved selections; otherwise the grid
        // starts empty and allVersions stays empty until a region is picked or the profile
        // changes.
        if (CollectionUtils.isNotEmpty(step.getSelectedVersions())) {
            fillRegionVersionProvider();
        }
    }

    /**
     * Loads every version of the step's region but adds a row only for versions with a saved
     * selection; unsaved versions stay in allVersions and are later offered in the window.
     */
    private void fillRegionVersionProvider() {
        RegionDto regionDto = regionService.getByCode(step.getRegionCode(), profileCode);
        if (regionDto != null) {
            allVersions = regionService.getRegionVersion(regionDto.getId());
            for (RegionVersionDto regionVersionDto : allVersions) {
                addAvailableVersions(regionVersionDto);
            }
            provider.refreshAll();
        } else if (StringUtils.isBlank(profileCode) || CollectionUtils.isEmpty(regions)) {
            regionSelection.setEnabled(false);
        }
    }

    /**
     * Check if exists saved toVersion for region version and add additional records.
     *
     * @param regionVersionDto - region version
     */
    private void addAvailableVersions(RegionVersionDto regionVersionDto) {
        // Only the first saved entry whose fromVersion equals the version number is used, so a
        // duplicate saved entry yields one row; a version with no match adds nothing.
        step.getSelectedVersions().stream()
                .filter(selected -> isEquals(selected, regionVersionDto.getNumber()))
                .findFirst()
                .ifPresent(selected -> addVersion(regionVersionDto, selected));
    }

    /**
     * Add cells for selected region versions.
     *
     * @param regionVersionDto - region version from dto
     * @param selected         - saved selected version of the step
     */
    private void addVersion(RegionVersionDto regionVersionDto, VersionToVersionDto selected) {
        // Both lists are updated together so selectedVersions mirrors the provider's rows.
        selectedVersions.add(regionVersionDto);
        provider.getItems().add(selected);
    }

    /**
     * Add component to layout.
     */
    private void initButtonLayout() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);

        Label label = new Label(Messages.message("parametrization.parameters.properties.region") + ":");
        label.setWidth(170, Sizeable.Unit.PIXELS);
        buttonsLayout.addComponent(label);

        buttonsLayout.addComponent(initRegionSelectionComboBox());

        ContextHelpButton helpButton = createContextHelpButton();
        buttonsLayout.addComponent(helpButton);
        buttonsLayout.setComponentAlignment(helpButton, Alignment.MIDDLE_CENTER);

        buttonsLayout.addComponent(initAddVersionsButton());

        addComponent(buttonsLayout);
    }

    /**
     * Initialize region {@code ComboBox}.
     *
     * @return {@code ComboBox} with regions
     */
    private ComboBox<String> initRegionSelectionComboBox() {
        regionSelection = new ComboBox<>();
        regionSelection.setWidth(200, Sizeable.Unit.PIXELS);
        // The initial codes come from the constructor; setNewProfile later replaces them with the
        // codes of the new profile.
        regionSelection.setItems(regions);

        // The binder is used only for the required check on the combo; StringHolder serves as its
        // bean type.
        regionComboBoxBinder = new Binder<>();
        regionComboBoxBinder.forField(regionSelection)
                .asRequired(Messages.message("superpack.region.empty"))
                .bind(StringHolder::getRegionComboBox, StringHolder::setRegionComboBox);
        // The saved region is preselected before the change listener is registered, so this does
        // not reset the restored rows.
        if (step.isMultiLoad() && StringUtils.isNotBlank(step.getRegionCode())) {
            regionSelection.setSelectedItem(step.getRegionCode());
        }

        // For a multi-load step whose saved region is not among the offered codes, an existing
        // step gets its region cleared and the combo shown as invalid; a new step is left
        // untouched.
        if (isRegionNotSelected() && !step.isNewStep()) {
            markRegionComboBoxAsNotValid();
        }

        regionSelection.addValueChangeListener(this::changeRegionSelection);
        return regionSelection;
    }

    private boolean isRegionNotSelected() {
        // True only for multi-load steps whose region code is missing from regions: a saved code
        // absent from the list gives true, a listed code gives false.
        return step.isMultiLoad() && !regions.contains(step.getRegionCode());
    }

    private void markRegionComboBoxAsNotValid() {
        // The saved code is cleared so the step no longer refers to a region the combo cannot
        // show; validate then displays the required message on the empty combo.
        step.setRegionCode("");
        regionSelection.setSelectedItem(null);
        regionComboBoxBinder.validate();
    }

    private ContextHelpButton createContextHelpButton() {
        // Falls back to a generic message when no step-specific help text exists for the
        // "regionFrom" key.
        String helpMsg = Messages.superpackMessage(DefaultBody.getKey(step.getName(), "regionFrom"));
        return new ContextHelpButton(regionSelection, StringUtils.isNotBlank(helpMsg) ? helpMsg :
                Messages.message("superpack.exp.versionTable.in.preparation"));
    }

    /**
     * @return - button used for adding new versions
     */
    private Button initAddVersionsButton() {
        addVersions = CommonButtons
                .createAddButton(Messages.message("superpack.exp.versionTable.addBtn"), event -> createSelectVersionWindow());
        // Enabled at start only if a region was preselected; changeRegionSelection toggles it
        // afterwards.
        addVersions.setEnabled(StringUtils.isNotBlank(regionSelection.getValue()));
        return addVersions;
    }

    /**
     * Validate that there are any region versions to add. If not then we show message about such scenario.
     * In other case we create {@link RegionVersionWindow}.
     */
    private void createSelectVersionWindow() {
        // Equal sizes mean every loaded version is already a row, for example 4 loaded and 4
        // chosen. This also covers the case where no region is loaded, when both are 0.
        if (allVersions.size() == selectedVersions.size()) {
            Notification.show(Messages.message("superpack.exp.versionTable.no.versions"), Notification.Type.WARNING_MESSAGE);
        } else {
            new RegionVersionWindow(Messages.message("superpack.exp.versionTable.title")).open();
        }
    }

    /**
     * Listener for changed of region.
     *
     * @param event - change region {@link HasValue.ValueChangeEvent}.
     */
    private void changeRegionSelection(HasValue.ValueChangeEvent<String> event) {
        // This isMultiLoad is the local check, true only with a blank profile and a multi-load
        // step type. In that case, or with a blank value, the grid is emptied and adding is
        // disabled.
        if (!StringUtils.isBlank(event.getValue()) && !isMultiLoad()) {
            // Rows for the previous region are dropped, and the new region's versions become the
            // pool offered by the window.
            resetToVersions(regionService.getRegionVersion(regionService.getByCode(event.getValue(), profileCode).getId()));
            addVersions.setEnabled(true);
        } else {
            addVersions.setEnabled(false);
            resetToVersions(new ArrayList<>());
        }
    }

    private boolean isMultiLoad() {
        // Differs from step.isMultiLoad(), since it also requires that no profile is set.
        return StringUtils.isBlank(profileCode) &&
                (step.getStep() instanceof MppPack.MultiLoadDomain ||
                        step.getStep() instanceof MppPack.MultiLoadFunctions ||
                        step.getStep() instanceof MppPack.MultiLoadParams);
    }

    /**
     * Initialize grid.
     */
    private void initGrid() {
        grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();
        grid.setDataProvider(provider);
        // Shows six rows at a time; rows are sorted by fromVersion here and again after each add
        // or remove.
        grid.setHeightByRows(6);
        createColumns();
        grid.sort("fromVersion");
        // Clicking a row pushes the current rows to the step and the parent body again.
        grid.addItemClickListener(event -> updateSelected());
        addComponent(grid);
    }

    private void createColumns() {
        grid.addColumn(VersionToVersionDto::getFromVersion)
                .setCaption(Messages.message("superpack.exp.versionTable.fromVersion"))
                .setId("fromVersion")
                .setExpandRatio(4);

        // Each row gets its own text field, so a to-version is edited in place rather than through
        // a grid editor.
        grid.addComponentColumn(this::createToVersionTextField)
                .setStyleGenerator(dto -> "editable-child")
                .setCaption(Messages.message("superpack.exp.versionTable.toVersion"))
                .setId("toVersion")
                .setExpandRatio(4);

        grid.addComponentColumn(this::createRemoveButton)
                .setCaption("x")
                .setStyleGenerator(dto -> "v-align-center")
                .setId("x")
                .setWidth(40d);
    }

    private Button createRemoveButton(VersionToVersionDto versionToVersionDto) {
        Button removeButton = GridButtons.createRemoveButton();
        removeButton.setDescription(Messages.message("superpack.exp.versionTable.remove.tooltip"));
        removeButton.addClickListener(event -> remove(versionToVersionDto));
        return removeButton;
    }

    /**
     * Remove version from list.
     *
     * @param versionToVersionDto - version which needs to be removed.
     */
    private void remove(VersionToVersionDto versionToVersionDto) {
        // Rows are matched by version string: the RegionVersionDto whose number equals the row's
        // fromVersion is dropped from selectedVersions and the row from the provider, so that
        // version reappears in the window.
        selectedVersions.removeIf(version -> isEquals(versionToVersionDto, version.getNumber()));
        provider.getItems().removeIf(version -> isEquals(versionToVersionDto, version.getFromVersion()));
        provider.refreshAll();
        // The step and parent body learn of the removal before the grid is re-sorted.
        updateSelected();
        grid.sort("fromVersion");
    }

    /**
     * Check if version to add are the same as iterate version.
     *
     * @param versionToVersionDto - version to add
     * @param version             - iterate version
     * @return result of check
     */
    private boolean isEquals(VersionToVersionDto versionToVersionDto, String version) {
        // Plain string equality, so versions differing only in case or spacing count as different.
        return versionToVersionDto.getFromVersion().equals(version);
    }


    /**
     * Create and bind {@link TextField} for selecting toVersion.
     *
     * @param versionToVersionDto - to version
     * @return - TextField for selecting toVersion
     */
    private TextField createToVersionTextField(VersionToVersionDto versionToVersionDto) {
        TextField toVersionField = new TextField();
        // The field starts from the row's stored to-version.
        toVersionField.setValue(versionToVersionDto.getToVersion());

        // A fresh binder per row; the validator doubles as the write path, storing each non-blank
        // value on this row's dto.
        Binder<VersionToVersionDto> editorBinder = new Binder<>();
        editorBinder.forField(toVersionField)
                .withValidator((toVersion, ctx) -> validateValueAndUpdate(toVersion, versionToVersionDto))
                .bind(
                        VersionToVersionDto::getToVersion,
                        (dto, toVersion) -> dto.setToVersion(toVersion));

        return toVersionField;
    }

    /**
     * Check if value in {@link TextField} is valid and, if so, store it.
     *
     * @param toVersion           - toVersion value
     * @param versionToVersionDto - version to edit to version
     * @return {@link ValidationResult} from validation
     */
    private ValidationResult validateValueAndUpdate(String toVersion, VersionToVersionDto versionToVersionDto) {
        // A blank entry is rejected, and the dto keeps its previous to-version.
        if (StringUtils.isBlank(toVersion)) {
            return ValidationResult.error(Messages.validationMessage("common.notNull"));
        }
        updateToVersionValue(toVersion, versionToVersionDto);
        return ValidationResult.ok();
    }

    private void updateToVersionValue(String toVersion, VersionToVersionDto versionToVersionDto) {
        versionToVersionDto.setToVersion(toVersion);
        // Refreshes just this row, then passes the change on to the step and the parent body.
        provider.refreshItem(versionToVersionDto);
        updateSelected();
    }

    /**
     * Clear selected versions and set the available region versions.
     *
     * @param regionVersion - all available region versions.
     */
    private void resetToVersions(List<RegionVersionDto> regionVersion) {
        // selectedVersions gets a new list, while the provider's item list is cleared in place
        // because the grid stays bound to that provider.
        selectedVersions = new ArrayList<>();

        provider.getItems().clear();
        provider.refreshAll();
        updateSelected();
        // A null list from the service is treated as a region with no versions.
        if (regionVersion == null) {
            allVersions = new ArrayList<>();
        } else {
            allVersions = regionVersion;
        }
    }

    /**
     * Update selected region and version in {@link DefaultBody}.
     */
    private void updateSelected() {
        // Stores the combo value and rows in the step first; the casts hold because the provider
        // is always built over an ArrayList.
        step.setSelectedVersions(regionSelection.getValue(), (ArrayList<VersionToVersionDto>) provider.getItems());
        DefaultBody body = (DefaultBody) this.getParent();
        // When the layout is not attached to a DefaultBody, only the step is updated.
        if (body == null) {
            return;
        }
        // The step turns the rows into two strings: index 0 is the body's files value and index 1
        // its versions value.
        String[] newValue = step.getFilesVersions((ArrayList<VersionToVersionDto>) provider.getItems());
        body.setFilesValue(newValue[0]);
        body.setVersionsValue(newValue[1]);
    }

    /**
     * Switches the profile and reloads region codes for it; a blank profile disables the combo and
     * clears any error it showed.
     */
    void setNewProfile(String profile) {
        profileCode = profile;

        if (StringUtils.isNotBlank(profile)) {
            regionSelection.setEnabled(true);
            // Codes are gathered into a set, so duplicates from the service appear only once in
            // the combo.
            Set<String> regionsByProfile = regionService.getAllRegions(profile, currentProfileCode).stream().map(RegionDto::getCode).collect(Collectors.toSet());
            regionSelection.setItems(regionsByProfile);
            setProperlyValuesForRegion(regionsByProfile);
        } else {
            regionSelection.setEnabled(false);
            // Removes a required-field error left on the combo, since it can no longer be edited.
            regionSelection.setComponentError(null);
        }
    }

    /**
     * Set values for new profile.
     * If region from step is in combobox we select it, in other scenario we clear selection.
     *
     * @param regionsByProfile - regions from new profile
     */
    private void setProperlyValuesForRegion(Set<String> regionsByProfile) {
        // Keeps the step's region when the new profile offers it: the grid gets a fresh provider
        // and is refilled from the step's saved selections. Otherwise, clearing the combo fires
        // changeRegionSelection, which empties the grid and disables adding.
        if (regionsByProfile.contains(step.getRegionCode())) {
            regionSelection.setSelectedItem(step.getRegionCode());
            selectedVersions = new ArrayList<>();
            provider = new ListDataProvider<>(new ArrayList<>());
            grid.setDataProvider(provider);
            fillRegionVersionProvider();
        } else {
            regionSelection.clear();
        }
    }

    /**
     * Bean type for regionComboBoxBinder; holds the combo value for the getter and setter of the
     * binding.
     */
    private static class StringHolder {
        private String regionComboBox;

        public void setRegionComboBox(String regionComboBox) {
            this.regionComboBox = regionComboBox;
        }

        public String getRegionComboBox() {
            return regionComboBox;
        }
    }

    /**
     * Dto wrapper class for {@link ComboBox} which contain values of Yes/No.
     */
    @Value
    private static class AccessControlDto {

        /**
         * Option of the active-column filter: value is compared with the version's active flag,
         * and description is its caption.
         */
        boolean value;
        String description;
    }

    /**
     * Window with {@link FilterGrid} to select region versions which needs to export.
     */
    public class RegionVersionWindow extends ConfirmDialogBox implements FilterComponentGroup.FilterGroupListener {

        private static final long serialVersionUID = -4621758547370883260L;

        private VerticalLayout layout;
        private ListDataProvider<RegionVersionDto> regionVersionDataProvider;
        private FilterGrid<RegionVersionDto> filterGrid;

        /**
         * Accept stays disabled until at least one row is picked; initGrid relies on layout having
         * been created by initBodyComponent.
         */
        RegionVersionWindow(String title) {
            this.setCaption(title);
            initGrid();
            buttonAccept.setEnabled(false);
        }

        @Override
        public void accept() {
            // Each picked version becomes a new row; sorting and updateSelected run once, after
            // all rows are added.
            filterGrid.getGridComponent().getSelectedItems().forEach(this::addNewVersion);

            grid.sort("fromVersion");
            updateSelected();
            close();
        }

        private void addNewVersion(RegionVersionDto regionVersionDto) {
            // The new row carries only the version number as fromVersion; its to-version is then
            // edited in the main grid.
            provider.getItems().add(new VersionToVersionDto(regionVersionDto.getNumber()));
            provider.refreshAll();
            // Also added to selectedVersions, so it is left out of the next window and counts
            // toward the check in createSelectVersionWindow.
            selectedVersions.add(regionVersionDto);
        }

        @Override
        protected void configureDialogBox() {
            super.configureDialogBox();

            this.setWidth(700, Sizeable.Unit.PIXELS);
            this.setHeight(360, Sizeable.Unit.PIXELS);
        }


        /**
         * Initialize {@code Window} body as {@link VerticalLayout}.
         *
         * @return window body
         */
        @Override
        protected Component initBodyComponent() {
            layout = new VerticalLayout();
            layout.setSpacing(true);
            return layout;
        }

        /**
         * Init {@link FilterGrid} for region versions.
         */
        private void initGrid() {
            // Multi-select grid with this window as filter listener, so filter edits reach
            // filterChanged.
            filterGrid = Grids.nestedHyperonFilterMultiSelectGrid(this);
            Grid<RegionVersionDto> gridComponent = filterGrid.getGridComponent();
            gridComponent.setSizeFull();
            gridComponent.setDataProvider(createDataProvider());
            addColumns(filterGrid);
            // Height follows the number of offered versions, counted before any filter applies.
            int howManyRecord = regionVersionDataProvider.getItems().size();
            gridComponent.setHeightByRows(getRows(howManyRecord));
            filterGrid.addFilters(
                    new FilterConfiguration.Builder().columnId("number").create(),
                    new FilterConfiguration.Builder().columnId("description").create(),
                    new ComboBoxFilterConfiguration.Builder<AccessControlDto>().values(getComboBoxData())
                            .captionGenerator(item -> item.description)
                            .columnId("active")
                            .create()
            );

            filterGrid.getGridComponent().addSelectionListener(this::enableAcceptButton);
            layout.addComponent(gridComponent);
        }

        /**
         * Enable Accept button if there are any rows seleted.
         *
         * @param event - selection event
         */
        private void enableAcceptButton(SelectionEvent<RegionVersionDto> event) {
            // Runs on every selection change, so deselecting all rows disables accept again.
            buttonAccept.setEnabled(CollectionUtils.isNotEmpty(filterGrid.getGridComponent().getSelectedItems()));
        }

        /**
         * Return size of grid in rows. If there are no region versions to display we return 1 row to inform about it.
         *
         * @param howManyRecord - number of displayed region versions
         * @return size of grid in rows
         */
        private int getRows(int howManyRecord) {
            // Examples: 0 versions gives 1 row for the empty message, 3 gives 3, and 10 is capped
            // at 6.
            if (howManyRecord == 0) {
                return 1;
            }
            return Math.min(howManyRecord, 6);
        }

        /**
         * Add columns to filter grid.
         *
         * @param filterGrid - filter grid
         */
        private void addColumns(FilterGrid<RegionVersionDto> filterGrid) {
            Grid<RegionVersionDto> gridComponent = filterGrid.getGridComponent();

            // Column ids must match the ids used in the filter configurations of initGrid.
            gridComponent.addColumn(RegionVersionDto::getNumber)
                    .setCaption(Messages.message("region.number"))
                    .setExpandRatio(1)
                    .setId("number");

            gridComponent.addColumn(RegionVersionDto::getDescription)
                    .setCaption(Messages.message("region.desc"))
                    .setExpandRatio(15)
                    .setId("description");

            gridComponent.addColumn(RegionVersionDto::isActive, new BooleanToYesNoStringValueProvider())
                    .setCaption(Messages.message("region.active"))
                    .setExpandRatio(1)
                    .setId("active");
        }

        /**
         * Create {@link ListDataProvider} with region versions.
         *
         * @return {@link ListDataProvider} with region versions.
         */
        private ListDataProvider<RegionVersionDto> createDataProvider() {
            regionVersionDataProvider = new ListDataProvider<>(getLastVersions());
            return regionVersionDataProvider;
        }

        /**
         * Create list which contain yes/no values.
         *
         * @return list with yes/no values
         */
        private List<AccessControlDto> getComboBoxData() {
            return Arrays.asList(
                    new AccessControlDto(true, Messages.message("common.capital.yes")),
                    new AccessControlDto(false, Messages.message("common.capital.no"))
            );
        }

        @Override
        public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
            filter();
        }

        /**
         * Filter region versions.
         */
        private void filter() {
            // The predicate reads the filter values each time a row is tested, so it always uses
            // the current inputs.
            regionVersionDataProvider.clearFilters();
            regionVersionDataProvider.setFilter(dto -> {
                String numberFilter = normalizeValue((String) filterGrid.getFilterValue("number"));
                String descriptionFilter = normalizeValue((String) filterGrid.getFilterValue("description"));
                AccessControlDto accessControlFilter = (AccessControlDto) filterGrid.getFilterValue("active");

                // Case-insensitive substring tests: an empty filter becomes "" and matches every
                // row, and "1.2" matches number "V1.2.0".
                return normalizeValue(dto.getNumber()).contains(numberFilter) &&
                        normalizeValue(dto.getDescription()).contains(descriptionFilter) &&
                        accessControlFilterMatches(accessControlFilter, dto.isActive());
            });
        }

        private String normalizeValue(String value) {
            return (value == null) ? "" : value.toLowerCase();
        }

        private boolean accessControlFilterMatches(AccessControlDto acFilter, boolean dtoActive) {
            // With no selection in the active filter every row passes; otherwise the version's
            // flag must equal the chosen value.
            return acFilter == null || dtoActive == acFilter.value;
        }

        /**
         * Return list with versions which are not displayed in {@link FilterGrid}.
         *
         * @return list with loaded versions with removed selected versions.
         */
        private Collection<RegionVersionDto> getLastVersions() {
            // A copy of allVersions minus the rows already chosen; removal works on the same
            // objects that addVersion and addNewVersion put in selectedVersions.
            List<RegionVersionDto> result = new ArrayList<>(allVersions);
            result.removeAll(selectedVersions);
            return result;
        }
    }

}
