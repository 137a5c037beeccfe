/*
 * Shows regions on the left (40% width) and the schedule entries of the selected region on the
 * right (60% width). Selecting a region stores its id in regionId, sets whether the add button is
 * enabled, and reloads the schedule grid. Each reload keeps the first schedule entry as
 * versionToOmit. Its version is left out of the add popup's choices, and its validFrom becomes the
 * popup's earliest allowed date. Deleting a schedule, or closing the popup after a successful
 * save, reloads the schedule list for the same regionId.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import static pl.dormezo.mpp.util.ui.CaptionGenerator.generateCaptionWithUpperCase;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;
import pl.dormezo.mpp.utils.DateUtil;

public class RegionScheduleView extends AbstractPanelView {

    private static final long serialVersionUID = -406324024485997689L;

    /**
     * Supplies regions, schedules, version lists and permission checks, and performs deletes and
     * system version resets.
     */
    private transient RegionSchedulePresenter presenter;

    private VerticalLayout mainLayout;

    private ListDataProvider<RegionDto> regionDataProvider;
    private ListDataProvider<RegionVersionScheduleDto> scheduleDataProvider;
    private Button add;
    /**
     * Id of the region selected in the region grid, or null when nothing is selected; refresh,
     * delete and the add popup all read it.
     */
    private Integer regionId;

    /**
     * First entry of the last loaded schedule list, or null when that list is empty or no region
     * is selected.
     */
    private transient RegionVersionScheduleDto versionToOmit;

    RegionScheduleView(RegionSchedulePresenter presenter) {
        super(Messages.message("treeMenu.region.schedule"));
        this.presenter = presenter;
        this.setSizeFull();
        // initLayout must run first because it creates mainLayout, which is added next.
        initLayout();
        addComponent(mainLayout);
    }

    /**
     * Operation updates regions and its schedules data
     */
    public void refresh() {
        // Reloads regions into the existing provider without touching regionId, so the schedule
        // reload below uses the previous selection.
        regionDataProvider.getItems().clear();
        regionDataProvider.getItems().addAll(presenter.getRegions());
        regionDataProvider.refreshAll();
        refreshSchedule(regionId);
    }

    private void refreshSchedule(Integer regionId) {
        // The schedule provider is null until addRegionScheduleGrid has run, so an early call does
        // nothing.
        if (scheduleDataProvider == null) {
            return;
        }
        scheduleDataProvider.getItems().clear();
        List<RegionVersionScheduleDto> scheduledVersion = new ArrayList<>();
        // With no region selected the list stays empty, so the grid is cleared and versionToOmit
        // becomes null.
        if (regionId != null) {
            scheduledVersion = presenter.getRegionSchedule(regionId);
        }
        if (!scheduledVersion.isEmpty()) {
            // The first element is taken in the order the presenter returns it.
            versionToOmit = scheduledVersion.get(0);
        } else {
            versionToOmit = null;
        }
        scheduleDataProvider.getItems().addAll(scheduledVersion);
        scheduleDataProvider.refreshAll();
    }

    private void initLayout() {
        this.setWidth(100, Unit.PERCENTAGE);

        mainLayout = Layouts.verticalLayoutWithoutSpacing();
        mainLayout.setSizeFull();

        // Buttons are created before the grids because selectionAction enables or disables the add
        // field.
        addButtons();

        HorizontalLayout tablesLayout = createTableLayout();
        // The region grid is added first, so it sits on the left of the schedule grid.
        addRegionGrid(tablesLayout);
        addRegionScheduleGrid(tablesLayout);

        mainLayout.addComponent(tablesLayout);
        mainLayout.setExpandRatio(tablesLayout, 1.0f);
    }

    private void addRegionScheduleGrid(HorizontalLayout tableLayout) {
        Grid<RegionVersionScheduleDto> grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();
        grid.addStyleNames("schedule-grid");
        this.scheduleDataProvider = createScheduleDataProvider();
        grid.setDataProvider(scheduleDataProvider);

        // Narrow column with a status dot per entry; it has no caption and cannot be sorted.
        grid.addComponentColumn(this::createDefaultStatusComponentProvider)
            .setWidth(42)
            .setStyleGenerator(schedule -> "v-align-center")
            .setSortable(false)
            .setId("STATUS");

        grid.addColumn(RegionVersionScheduleDto::getNumber)
            .setCaption(generateCaptionWithUpperCase("region.number"));

        grid.addColumn(RegionVersionScheduleDto::getDescription)
            .setCaption(generateCaptionWithUpperCase("region.desc"))
            .setExpandRatio(1);

        grid.addColumn(RegionVersionScheduleDto::getValidFrom, new DatePresentationProvider())
            .setWidth(151D)
            .setCaption(generateCaptionWithUpperCase("region.schedule.validFrom"))
            .setStyleGenerator(schedule -> "v-align-center");

        grid.addColumn(RegionVersionScheduleDto::getValidTo, new DatePresentationProvider())
            .setWidth(151D)
            .setCaption(generateCaptionWithUpperCase("region.schedule.validTo"))
            .setStyleGenerator(schedule -> "v-align-center");

        grid.addColumn(RegionVersionScheduleDto::getEditableTo, new DatePresentationProvider())
            .setWidth(151D)
            .setCaption(generateCaptionWithUpperCase("region.schedule.editableTo"))
            .setStyleGenerator(schedule -> "v-align-center");

        // Per-row action column that holds a delete button for open-ended entries only.
        grid.addComponentColumn((scheduleDto) -> this.createActionComponentProvider(grid, scheduleDto))
            .setCaption("x")
            .setMinimumWidthFromContent(true)
            .setStyleGenerator(schedule -> "v-align-center")
            .setSortable(false)
            .setId("ACTION")
            .setWidth(40);

        tableLayout.addComponent(grid);
        tableLayout.setExpandRatio(grid, 0.6f);
    }


    /**
     * Component responsible for icons display in schedule table
     */

    private Component createDefaultStatusComponentProvider(RegionVersionScheduleDto schedule) {
        Label icon;
        // Green only when the presenter reports the version as active and the current time falls
        // inside the entry's range. For example, an active version with validFrom an hour ago and
        // no validTo shows green.
        if (presenter.isActiveVersion(schedule) && isCurrentScheduleEntry(schedule)) {
            icon = LabelsIcon.buildGreenDot();
            icon.setDescription(
                Messages.message("region.schedule.status.active"));
        } else {
            icon = LabelsIcon.buildWhiteDot();
            icon.setDescription(
                Messages.message("region.schedule.status.not.active"));
        }
        return icon;
    }

    private boolean isCurrentScheduleEntry(RegionVersionScheduleDto schedule) {
        return ScheduleUtils.isBetween(schedule.getValidFrom(), schedule.getValidTo(), new Date());
    }

    private Component createActionComponentProvider(Grid<RegionVersionScheduleDto> grid,
                                                    RegionVersionScheduleDto scheduleDto) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(false);
        // Only entries without validTo get a delete button; the others get an empty layout.
        if (Objects.isNull(scheduleDto.getValidTo())) {
            Button remove = createRemoveScheduleGridButton(scheduleDto.getId());
            layout.addComponent(remove);
        }
        // Column widths are recomputed each time an action cell is built, so the content-based
        // ACTION width follows whether a button is present.
        grid.recalculateColumnWidths();
        return layout;
    }

    private Button createRemoveScheduleGridButton(int scheduleId) {
        Button remove = GridButtons.createRemoveButton();
        remove.setDescription(Messages.message("region.schedule.deleteTooltip"));
        remove.addClickListener(event -> removeSchedule(scheduleId));
        return remove;
    }

    private void removeSchedule(int scheduleId) {
        // The schedule list is reloaded after the delete, so versionToOmit follows the new first
        // entry.
        presenter.deleteSchedule(scheduleId, regionId);
        refreshSchedule(regionId);
    }

    private void addRegionGrid(HorizontalLayout tableLayout) {
        Grid<RegionDto> grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();

        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        this.regionDataProvider = createRegionDataProvider();
        grid.setDataProvider(regionDataProvider);

        addColumns(grid);

        grid.addSelectionListener(this::selectionAction);
        // Sorts by the "code" id assigned in addColumns, so addColumns must run before this.
        grid.sort("code", SortDirection.ASCENDING);

        tableLayout.addComponent(grid);
        tableLayout.setExpandRatio(grid, 0.4f);
    }

    private void selectionAction(SelectionEvent<RegionDto> event) {
        // A selected region enables adding only when the presenter grants modification and write
        // access. Clearing the selection disables adding and sets regionId to null.
        this.regionId = event.getFirstSelectedItem()
            .map(region -> {
                add.setEnabled(presenter.isHyperonStudioModificationAndWriteAccess());
                return region.getId();
            })
            .orElseGet(() -> {
                add.setEnabled(false);
                return null;
            });
        refreshSchedule(regionId);
    }

    private void addColumns(Grid<RegionDto> grid) {
        grid.addColumn(RegionDto::getCode)
            .setId("code")
            .setCaption(generateCaptionWithUpperCase("region.code"))
            .setExpandRatio(5);

        grid.addColumn(RegionDto::getDescription)
            .setId("description")
            .setCaption(generateCaptionWithUpperCase("region.desc"))
            .setExpandRatio(8);

        grid.addColumn(RegionDto::getCreatedDate, new DatePresentationProvider())
            .setId("createdDate")
            .setCaption(generateCaptionWithUpperCase("region.createdDate"))
            .setStyleGenerator(region -> "v-align-center")
            .setExpandRatio(1);
    }

    private HorizontalLayout createTableLayout() {
        HorizontalLayout tablesLayout = new HorizontalLayout();
        tablesLayout.setSizeFull();
        tablesLayout.setSpacing(true);
        return tablesLayout;
    }

    private void addButtons() {
        Button refresh = PanelButtons.createBasicRefreshButton(event -> refresh());
        addButton(refresh);

        // A new popup is built on each click, so it uses the current regionId and versionToOmit.
        // Adding stays disabled until a region is selected.
        add = PanelButtons.createBasicAddButton(event -> openAddPopup().open());
        add.setEnabled(false);
        addButton(add);
        // Called after both buttons have been registered with addButton.
        buildButtons();
    }

    private RegionVersionScheduleAddWindow openAddPopup() {
        return new RegionVersionScheduleAddWindow(
            presenter.getService(),
            this::handleResult,
            presenter.getRegionVersionListWithoutOne(regionId, getRegionVersionId()),
            getMinimalDateTime());
    }

    private Integer getRegionVersionId() {
        // Null when the selected region has no schedule entries.
        return versionToOmit != null ? versionToOmit.getRegionVersionId() : null;
    }

    private LocalDateTime getMinimalDateTime() {
        // A null result makes the popup treat the new entry as a first schedule.
        return versionToOmit != null ? DateUtil.convertToLocalDateTime(versionToOmit.getValidFrom()) : null;
    }

    /**
     * The popup calls this when it closes; only a successful save resets the region's system
     * version and reloads the schedules.
     */
    private void handleResult(boolean result) {
        if (result) {
            presenter.resetSystemVersion(regionId);
            refreshSchedule(regionId);
        }
    }

    private ListDataProvider<RegionDto> createRegionDataProvider() {
        // Regions are loaded once here; later refresh calls replace the contents of this provider.
        return new ListDataProvider<>(presenter.getRegions());
    }

    private ListDataProvider<RegionVersionScheduleDto> createScheduleDataProvider() {
        return new ListDataProvider<>(new ArrayList<>());
    }
}
