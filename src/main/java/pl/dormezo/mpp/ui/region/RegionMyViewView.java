/*
 * Shows a panel with a grid of the current user's regions, including the visible and switched
 * version of each, plus a reset-to-system-version button and a refresh button. The grid is backed
 * by a ListDataProvider created from the presenter's list. Refresh refills that provider in place
 * and re-reads the reset button's state. Rows whose version is not the system version get the
 * "myVersion" style. Clicking a row opens a RegionVersionWindow for that region. The reset button
 * is enabled only while presenter.isNotSystemVersion() is true.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.util.ui.CaptionGenerator;

class RegionMyViewView extends AbstractPanelView {

    private static final long serialVersionUID = -3738550210665614210L;

    private transient RegionMyViewPresenter presenter;
    private VerticalLayout mainLayout;
    /**
     * Created in createDataSource and reused by every refresh, so the grid never needs a new
     * provider.
     */
    private ListDataProvider<RegionMyViewDto> regionMyViewDataProvider;
    /**
     * Kept as a field so refresh, reset and openWindow can re-evaluate its enabled state.
     */
    private Button systemVersionButton;

    RegionMyViewView(RegionMyViewPresenter presenter) {
        super(Messages.message("treeMenu.region.myView"));
        this.presenter = presenter;
        setSizeFull();
        initLayout();
        // Must follow initLayout, which assigns mainLayout.
        addComponent(mainLayout);
    }

    private void initLayout() {
        setWidth(100, Sizeable.Unit.PERCENTAGE);

        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(false);
        mainLayout.setMargin(false);

        // Buttons are created before the grid, so systemVersionButton already exists whenever
        // refresh later sets its state.
        addButtons();

        addGrid();
    }

    private void addButtons() {
        systemVersionButton = createSystemVersionButton();
        addButton(systemVersionButton);

        addButton(createRefreshButton());

        buildButtons();
    }

    private Button createSystemVersionButton() {
        Button button = Buttons.centeredStyledPanelButton(Icon.SETTINGS, Messages.message("region.version.resetToSystemVersion"));
        button.setCaptionAsHtml(true);
        button.addClickListener(event -> resetToSystemVersion());
        button.setEnabled(presenter.isNotSystemVersion());
        return button;
    }

    private Button createRefreshButton() {
        return PanelButtons.createBasicRefreshButton(event -> refresh());
    }

    /**
     * The presenter resets the version and fires the event; this view then reloads its own rows
     * and button state.
     */
    private void resetToSystemVersion() {
        presenter.resetToSystemVersion();
        refresh();
        systemVersionButton.setEnabled(presenter.isNotSystemVersion());
    }

    void refresh() {
        refreshProvider();
        systemVersionButton.setEnabled(presenter.isNotSystemVersion());
    }

    private void refreshProvider() {
        // Clears and refills the provider's own item collection instead of replacing the provider;
        // refreshAll then makes the grid re-read it.
        regionMyViewDataProvider.getItems().clear();
        List<RegionMyViewDto> list = presenter.getRegionMyViewList();

        regionMyViewDataProvider.getItems().addAll(list);
        regionMyViewDataProvider.refreshAll();
    }

    private void addGrid() {
        Grid<RegionMyViewDto> grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();
        grid.setDataProvider(createDataSource());
        grid.setStyleGenerator(item -> getStyle(item));
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);

        generateColumns(grid);

        mainLayout.addComponent(grid);
        mainLayout.setExpandRatio(grid, 1);
    }

    private void generateColumns(Grid<RegionMyViewDto> grid) {
        grid.addColumn(new RegionListViewIdProvider())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.id"))
                .setId("id")
                .setExpandRatio(1);
        // Expand ratios here total 61, so the description column gets 35/61 of the width, a little
        // over half.
        grid.addColumn(item -> ((RegionDto) item).getCode())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.code"))
                .setId("code")
                .setExpandRatio(10);
        grid.addColumn(item -> ((RegionDto) item).getDescription())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.desc"))
                .setId("description")
                .setExpandRatio(35);
        // Unlike the other region list, this date uses the grid's default rendering, with no date
        // presentation provider.
        grid.addColumn(item -> ((RegionDto) item).getCreatedDate())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.createdDate"))
                .setId("createdDate")
                .setExpandRatio(3);
        grid.addColumn(item -> ((RegionDto) item).getCreatedBy())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.createdBy"))
                .setId("createdBy")
                .setExpandRatio(10);
        grid.addColumn(item -> item.getVisibleVersion())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.visible"))
                .setId("visibleVersion")
                .setExpandRatio(1);
        grid.addColumn(item -> item.getSwitchedVersion())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("region.switch"))
                .setId("switchedVersion")
                .setExpandRatio(1);

        // A click on any row opens the version window for that row's item.
        grid.addItemClickListener(event -> openWindow(event.getItem()));
    }

    private ListDataProvider<RegionMyViewDto> createDataSource() {
        regionMyViewDataProvider = new ListDataProvider<>(presenter.getRegionMyViewList());
        return regionMyViewDataProvider;
    }

    /**
     * The button state is read again right after open() returns; if a version is then selected,
     * the presenter's selectVersion calls refresh, which updates it again.
     */
    private void openWindow(RegionMyViewDto bean) {
        new RegionVersionWindow(Messages.message("region.version.choosePopup.title", bean.getCode()), presenter, bean).open();
        systemVersionButton.setEnabled(presenter.isNotSystemVersion());
    }

    /**
     * Null-safe; returning null leaves the row without an extra style.
     */
    private String getStyle(RegionMyViewDto regionMyViewDto) {
        if (regionMyViewDto != null && regionMyViewDto.isNotSystemVersion()) {
            return "myVersion";
        }
        return null;
    }
}
