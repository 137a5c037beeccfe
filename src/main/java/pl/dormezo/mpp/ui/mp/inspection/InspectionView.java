/*
 * Inspection screen: a panel with a refresh button and a filterable, sortable grid of Sonar report
 * results, with the issues total shown in the title. The grid pulls rows lazily through
 * presenter.fetch and its size through presenter.getIssuesTotal, and both receive the values of
 * the current filter map. filterChanged updates that map from the type and code filter fields and
 * then asks the grid to reload. Results that are not successful get an eye button. Clicking that
 * button or the row opens an InspectionDetailsWindow with the result's messages.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.filter.component.FilterComponentUtils;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

class InspectionView extends AbstractPanelView implements FilterComponentGroup.FilterGroupListener {

    private static final long serialVersionUID = -2804889534635462130L;

    /**
     * Id and caption of the details-button column. It is not sortable and has no comparator.
     */
    private static final String PROPERTY_X = "x";
    private static final String TREE_MENU_MESSAGE_KEY = "treeMenu.tools.inspection";
    private static final String INSPECTION_TOTAL_MESSAGE_KEY = "parametrization.inspection.issuesTotal";

    /**
     * Column ids, also used by InspectionComparatorFactory for sorting and by
     * InspectionDataProvider for filtering. Renaming one here breaks its match with sort orders or
     * filter properties.
     */
    static final String PROPERTY_TYPE = "type";
    static final String PROPERTY_CODE = "code";
    static final String PROPERTY_COUNT = "issuesCount";
    static final String PROPERTY_STATUS = "status";

    private VerticalLayout mainLayout;
    private transient InspectionPresenter presenter;

    /**
     * Current filters keyed by property. filterChanged updates it, and its values go to the
     * presenter on every fetch and count.
     */
    private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();
    private FilterGrid<SonarReportResult> grid;

    InspectionView(InspectionPresenter presenter) {
        // The first title counts with an empty filter list, because no filter has been set yet.
        super(message(TREE_MENU_MESSAGE_KEY) + " - " + message(INSPECTION_TOTAL_MESSAGE_KEY, presenter.getIssuesTotal(Collections.emptyList())));
        this.presenter = presenter;
        initLayout();
        addComponent(mainLayout);
    }

    private void refresh() {
        grid.getGridComponent().getDataProvider().refreshAll();
        presenter.refreshQuery();
    }

    private void initLayout() {
        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);

        addButtons();

        initGrid();
    }

    private void addButtons() {
        addButton(createRefreshButton());
        buildButtons();
    }

    private Button createRefreshButton() {
        return PanelButtons.createBasicRefreshButton(event -> refreshButtonAction());
    }

    private void refreshButtonAction() {
        refresh();
        // Recomputes the title with the current filters so the total reflects the rebuilt report.
        setTitle(message(TREE_MENU_MESSAGE_KEY) + " - " + message(INSPECTION_TOTAL_MESSAGE_KEY, presenter.getIssuesTotal(propertyToFilterMapping.values())));
    }

    private void initGrid() {
        // One generator centres the cells of the count, status and x columns.
        StyleGenerator<SonarReportResult> alignCenterStyleGenerator = row -> "v-align-center";

        grid = new FilterGrid<>(this);
        Grid<SonarReportResult> gridComponent = grid.getGridComponent();

        gridComponent.setSizeFull();
        gridComponent.addStyleNames("hyperon-grid");

        gridComponent.addColumn(SonarReportResult::getType)
                .setWidth(150).setId(PROPERTY_TYPE)
                .setCaption(message("parametrization.inspection.type").toUpperCase());

        gridComponent.addColumn(SonarReportResult::getCode)
                .setId(PROPERTY_CODE)
                .setCaption(message("parametrization.inspection.code").toUpperCase());

        gridComponent.addColumn(SonarReportResult::getIssuesCount)
                .setWidth(150).setStyleGenerator(alignCenterStyleGenerator).setId(PROPERTY_COUNT)
                .setCaption(message("parametrization.inspection.count").toUpperCase());

        gridComponent.addComponentColumn(this::createStatusLayout)
                .setWidth(85).setStyleGenerator(alignCenterStyleGenerator).setId(PROPERTY_STATUS)
                .setCaption(message("parametrization.inspection.status").toUpperCase());

        gridComponent.addComponentColumn(this::generateRemoveCell)
                .setWidth(65).setStyleGenerator(alignCenterStyleGenerator).setId(PROPERTY_X)
                .setSortable(false).setCaption(PROPERTY_X);

        // Shows status before count even though count was added first.
        gridComponent.setColumnOrder(PROPERTY_TYPE, PROPERTY_CODE, PROPERTY_STATUS, PROPERTY_COUNT, PROPERTY_X);

        gridComponent.addItemClickListener(event -> {
            SonarReportResult reportResult = event.getItem();
            // Only unsuccessful results open details, matching the rows that have an eye button.
            if (!reportResult.isSuccess()) {
                openWindow(reportResult);
            }
        });

        // Each page load also resets the title with the filtered total, so the title follows
        // filter changes. The size callback uses the same filters, so the row count and the
        // fetched rows agree.
        gridComponent.setDataProvider((sortOrders, offset, limit) -> {
            setTitle(message(TREE_MENU_MESSAGE_KEY) + " - " + message(INSPECTION_TOTAL_MESSAGE_KEY, presenter.getIssuesTotal(propertyToFilterMapping.values())));
            return presenter.fetch(offset, limit, sortOrders, propertyToFilterMapping.values());
        }, () -> presenter.getIssuesTotal(propertyToFilterMapping.values()));

        // Filter fields exist only for type and code, the two properties the data provider filters
        // on.
        grid.addFilters(
                new FilterConfiguration.Builder().columnId(PROPERTY_TYPE).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_CODE).create());

        mainLayout.addComponent(gridComponent);
        mainLayout.setExpandRatio(gridComponent, 1F);
    }

    private HorizontalLayout createStatusLayout(SonarReportResult dto) {
        HorizontalLayout layout = new HorizontalLayout();

        // A null default keeps a null status as null rather than the text "null".
        String status = Objects.toString(dto.getStatus(), null);
        layout.addComponent(getIcon(dto.isSuccess(), status));
        layout.addComponent(new Label(status));

        return layout;
    }

    private Label getIcon(boolean success, String status) {
        // Green for success, red only for the status text ERR, and yellow for any other
        // unsuccessful status, including null.
        if (success) {
            return LabelsIcon.buildGreenDot();
        } else if("ERR".equals(status)) {
            return LabelsIcon.buildRedDot();
        } else {
            return LabelsIcon.buildYellowDot();
        }
    }

    private void openWindow(SonarReportResult bean) {
        // The title is built from the result's code. The window reads its header from the first
        // message, so a result with no messages fails here.
        new InspectionDetailsWindow(message("parametrization.inspection.detailsOf", bean.getCode()), bean.getMessages()).open();
    }

    private HorizontalLayout generateRemoveCell(SonarReportResult bean) {
        HorizontalLayout layout = new HorizontalLayout();

        // Successful results get an empty cell.
        if (!bean.isSuccess()) {
            Button show = Buttons.linkButton(Icon.EYE);
            show.setDescription(message("parametrization.inspection.detailsView"));
            show.addClickListener(event -> openWindow(bean));
            layout.addComponent(show);
        }
        return layout;
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        // The map is updated before refreshAll so that the next fetch and count see the new
        // filters.
        FilterComponentUtils.updateFilterMap(propertyToFilterMapping, event);
        grid.getGridComponent().getDataProvider().refreshAll();
    }
}
