/*
 * Dialog that shows the change history of a parameter or a function in a lazily loaded grid and
 * lets the user open another version of it. The constructor stores its inputs, builds the grid
 * into the body made by initBodyComponent, and sizes the window. Parameters get a wider window and
 * an extra digest column. Rows are fetched page by page from HistoryDataProvider with the same
 * filter collection each time, and the grid's sort orders are ignored. Clicking a row or its eye
 * button closes the window and fires a show event to the parameter or function details presenter.
 * Rows for the currently selected element, deletions and archived entries are skipped.
 */
package pl.dormezo.mpp.ui.mp.function.details.history;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.ElementOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.worksession.elements.history.HistoryDataProvider;

public class ParametrizationHistoryWindow extends InfoDialogBox {

    private static final long serialVersionUID = -4621758547370883260L;
    /**
     * Used only as the column id of the status-dot column, which both column orders place first.
     */
    private static final String PROPERTY_ACTIVE = "...";
    private transient OpenElementDto sourceElement;
    private MpElementType elementType;
    private transient EventBus eventBus;
    private transient HistoryDataProvider dataProvider;
    private transient Collection<PropertyFilterable<?>> filters;
    private VerticalLayout currentBody;

    public ParametrizationHistoryWindow(String title, HistoryDataProvider dataProvider,
            Collection<PropertyFilterable<?>> filters,
            OpenElementDto sourceElement,
            MpElementType elementType,
            EventBus eventBus) {
        setCaption(title);
        this.dataProvider = dataProvider;
        this.filters = filters;
        this.sourceElement = sourceElement;
        this.elementType = elementType;
        this.eventBus = eventBus;

        // initGrid adds to currentBody, so it depends on initBodyComponent having already run in
        // the superclass constructor.
        initGrid();

        // 1200 px leaves room for the digest column that only parameters get; functions use 840
        // px.
        setWidth(elementType == MpElementType.PARAMETER ?
                1200.0f :
                840.0f,
                Sizeable.Unit.PIXELS
        );

        setHeight(500.0f,
                Sizeable.Unit.PIXELS
        );

    }

    @Override
    protected Component initBodyComponent() {
        currentBody = new VerticalLayout();
        return currentBody;
    }

    private void initGrid() {
        Grid<WorkSessionElementHistoryDto> grid = new Grid<>();

        grid.setSizeFull();
        // The grid is sized to show 11 rows at a time.
        grid.setHeightByRows(11);
        grid.addStyleNames("hyperon-grid");
        addDefaultColumns(grid);

        grid.addItemClickListener(event -> {
            WorkSessionElementHistoryDto dto = event.getItem();
            Integer elementId = dto.getElementId();
            // This check matches buildDisplayButton, so clicking a row that has no eye button has
            // no effect.
            if (itemCannotBeSelected(elementId, dto)) {
                return;
            }
            showSelected(elementId, dto.getElementCode());
        });

        if (elementType == MpElementType.PARAMETER) {
            addParameterProperties(grid);
        } else {
            setDefaultColumnOrder(grid);
        }

        // The grid supplies offset and limit for each page, and count gives the total number of
        // rows so the grid can size its scroll range; both calls use the same filters.
        grid.setDataProvider(
                (sortOrders, offset, limit) -> dataProvider.fetch(offset, limit, filters),
                () -> dataProvider.count(filters)
        );

        currentBody.addComponent(grid);
    }

    private void addDefaultColumns(Grid<WorkSessionElementHistoryDto> grid) {
        grid.addColumn(item -> item.getAuthor())
                .setWidth(140)
                .setCaption(Messages.message("workSession.history.properties.user"))
                .setId("author")
                .setSortable(false);

        grid.addColumn(item -> item.getDateProperFormat())
                .setWidth(180)
                .setCaption(Messages.message("workSession.history.properties.modificationDate"))
                .setId("when")
                .setSortable(false);

        grid.addColumn(item -> item.getOperationValue())
                .setWidth(90)
                .setCaption(Messages.message("workSession.history.properties.operation"))
                .setId("operation")
                .setSortable(false);

        grid.addColumn(item -> item.getStatusValue())
                .setWidth(120)
                .setCaption(Messages.message("workSession.history.properties.sessionStatus"))
                .setId("status")
                .setSortable(false);

        grid.addColumn(WorkSessionElementHistoryDto::getRegionAndVersionNumber)
                .setWidth(120)
                .setCaption(Messages.message("workSession.history.properties.region"))
                .setId("regionAndVersionNumber")
                .setSortable(false);

        // Rows that cannot be selected get null from buildDisplayButton instead of an eye button.
        grid.addComponentColumn(this::buildDisplayButton)
                .setWidth(70)
                .setStyleGenerator(item -> "v-align-center")
                .setCaption(Messages.message("common.action"))
                .setId("action")
                .setSortable(false);

        grid.addComponentColumn(this::buildActiveElement)
                .setWidth(40)
                .setId(PROPERTY_ACTIVE)
                .setStyleGenerator(item -> "v-align-center no-padding icon")
                .setSortable(false);
    }

    private Button buildDisplayButton(WorkSessionElementHistoryDto dto) {
        Integer elementId = dto.getElementId();
        if (itemCannotBeSelected(elementId, dto)) {
            return null;
        }
        String code = dto.getElementCode();
        Button select = Buttons.linkButton(Icon.EYE);
        select.setDescription(Messages.message("workSession.history.properties.select"));
        select.addStyleName("no-padding");
        select.addClickListener(event -> showSelected(elementId, code));

        return select;
    }

    private HorizontalLayout buildActiveElement(WorkSessionElementHistoryDto dto) {
        HorizontalLayout cellLayout = new HorizontalLayout();
        Label show;
        // Green marks the row of the currently selected element unless that row is a deletion.
        // Yellow marks archived rows. Any other row gets an empty label, so every cell still holds
        // a layout.
        if (dto.getElementId() == sourceElement.getSelectedElementId()
                && dto.getOperation() != ElementOperation.DELETE) {
            show = LabelsIcon.buildGreenDot();
            show.setDescription(Messages.message("workSession.history.properties.active"));
        } else if (dto.isArchive()) {
            show = LabelsIcon.buildYellowDot();
            show.setDescription(Messages.message("workSession.history.properties.archive"));
        } else {
            show = new Label();
        }

        cellLayout.addComponent(show);
        cellLayout.setComponentAlignment(show, Alignment.MIDDLE_CENTER);
        return cellLayout;
    }

    /**
     * Only parameters get the digest column. The column order below puts it just before the action
     * column.
     */
    private void addParameterProperties(Grid<WorkSessionElementHistoryDto> grid) {
        grid.addColumn(item -> item.getDigest())
                .setCaption(Messages.message("workSession.history.properties.digest"))
                .setId("digest");

        // Both column orders start with the status dot and end with the action button; they differ
        // only by the digest column.
        grid.setColumnOrder(PROPERTY_ACTIVE, "author", "when", "operation", "status", "regionAndVersionNumber", "digest", "action");
    }

    private void setDefaultColumnOrder(Grid<WorkSessionElementHistoryDto> grid) {
        grid.setColumnOrder(PROPERTY_ACTIVE, "author", "when", "operation", "status", "regionAndVersionNumber", "action");
    }

    private void showSelected(Integer elementId, String name) {
        // The window closes before the event fires. The new OpenElementDto carries over the
        // source's active element id, so the details view still knows which version is active.
        this.close();
        if (elementType == MpElementType.PARAMETER) {
            eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(ParameterDetailsPresenter.class,
                    new OpenElementDto(elementId, name, sourceElement.getActiveElementId())));
        } else {
            eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(FunctionDetailsPresenter.class,
                    new OpenElementDto(elementId, name, sourceElement.getActiveElementId())));
        }
    }

    /**
     * A row cannot be selected when it is the element already shown, when it records a deletion,
     * or when it is archived.
     */
    private boolean itemCannotBeSelected(Integer elementId, WorkSessionElementHistoryDto dto) {
        ElementOperation operation = dto.getOperation();
        boolean archive = dto.isArchive();
        return elementId == sourceElement.getSelectedElementId()
                || operation == ElementOperation.DELETE
                || archive;
    }


}
