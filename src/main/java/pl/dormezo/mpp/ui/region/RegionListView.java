/*
 * Builds a panel that lists regions in a single-select grid, with refresh, add, export and import
 * buttons above it. The constructor calls initLayout, which creates the vertical layout, adds the
 * buttons and then the grid, and finally attaches the layout. The grid is filled from
 * presenter.getRegions() while it is built and again on each refresh. Clicking a row, or pressing
 * add, calls presenter.showSelected. The add button, the import button and every row's remove
 * button take their enabled state from the same presenter write-access check.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.region.export.RegionExporterProgressWindow;
import pl.dormezo.mpp.util.ui.CaptionGenerator;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;

/**
 * Grid with Region list and buttons to manage Regions
 */
public class RegionListView extends AbstractPanelView {

    private static final Logger log = LoggerFactory.getLogger(RegionListView.class);

    private static final long serialVersionUID = -3738550210665614210L;

    /**
     * Transient, so it is skipped when the view is serialized; the view relies on the constructor
     * having set it.
     */
    private transient RegionListPresenter presenter;

    private VerticalLayout mainLayout;

    private Grid<RegionDto> grid;

    RegionListView(RegionListPresenter presenter) {
        super(Messages.message("treeMenu.region.list"));
        this.presenter = presenter;
        setSizeFull();
        initLayout();
    }

    /**
     * Replaces all grid items with the list the presenter returns now; it runs once while the grid
     * is built and again from the refresh button.
     */
    public void refresh() {
        grid.setItems(presenter.getRegions());
    }

    private void initLayout() {
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        mainLayout = initMainLayout();

        // mainLayout must be assigned before addGrid runs, because addGrid adds the grid to it.
        addButtons();
        addGrid();

        addComponent(mainLayout);
    }

    private VerticalLayout initMainLayout() {
        VerticalLayout verticalLayout = Layouts.fullSizeVerticalLayout();
        verticalLayout.setSpacing(false);
        verticalLayout.setMargin(false);
        return verticalLayout;
    }

    private void addButtons() {
        Button refresh = PanelButtons.createBasicRefreshButton(event -> refresh());
        addButton(refresh);
        // Calls showSelected with null instead of a row item; the add button is enabled only when
        // the write-access check passes at build time.
        Button add = PanelButtons.createBasicAddButton((e) -> presenter.showSelected(null));
        add.setDescription(Messages.message("region.add.description"));
        add.setEnabled(hasRightsToEdit());
        addButton(add);
        Button export = PanelButtons.createExportButton((e) -> export());
        export.addStyleName("mpp-button");
        addButton(export);
        Button importXls = PanelButtons.createImportButton(event -> presenter.runImport());
        importXls.setEnabled(hasRightsToEdit());
        importXls.addStyleName("mpp-button");
        addButton(importXls);
        // Runs after all four addButton calls, so every registered button is included.
        buildButtons();
    }

    /**
     * Only exceptions thrown by start() are caught; they are logged and shown as an error
     * notification instead of reaching the caller.
     */
    private void export() {
        RegionExporterProgressWindow progressBar = new RegionExporterProgressWindow(presenter.getToFileProcessor(), presenter.getCurrentProfileCode());
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"), Messages.message("region.export.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private boolean hasRightsToEdit() {
        return presenter.isHyperonStudioModificationAndWriteAccess();
    }

    private void addGrid() {
        grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);

        // Items are loaded before the columns exist; the columns then read these items.
        refresh();

        createColumns();

        // A click on any row passes that row's RegionDto to the presenter.
        grid.addItemClickListener(region -> presenter.showSelected(region.getItem()));
        HeaderForActionCell.center(grid);
        // Must follow createColumns, since the column with id "code" is created there; before that
        // getColumn("code") has nothing to find.
        grid.sort(grid.getColumn("code"), SortDirection.ASCENDING);

        mainLayout.addComponent(grid);
        // Ratio 1 lets the grid take the vertical space left in the full-size layout.
        mainLayout.setExpandRatio(grid, 1);
    }

    /**
     * Expand ratios 1, 15, 33, 2 and 15 total 66 and share the width left after the fixed 80-pixel
     * action column, so the description takes 33/66, half of that width.
     */
    private void createColumns() {
        grid.addColumn(new RegionListViewIdProvider())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.id"))
                .setId("id")
                .setExpandRatio(1);
        grid.addColumn(item -> item.getCode())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.code"))
                .setId("code")
                .setExpandRatio(15);
        grid.addColumn(item -> item.getDescription())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.desc"))
                .setId("description")
                .setExpandRatio(33);
        grid.addColumn(item -> item.getCreatedDate(), new DatePresentationProvider())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.createdDate"))
                .setId("createdDate")
                .setExpandRatio(2);
        grid.addColumn(item -> item.getCreatedBy())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.createdBy"))
                .setId("createdBy")
                .setExpandRatio(15);
        // The rights flag is evaluated once, here, so every row's remove button keeps that state
        // until the view is rebuilt; the column has no sorting.
        grid.addComponentColumn(new RegionListViewActionCellProvider(presenter, hasRightsToEdit()))
                .setCaption(Messages.message("common.action"))
                .setId("x")
                .setStyleGenerator(item -> "v-align-center")
                .setSortable(false)
                .setWidth(80);
    }
}
