/*
 * Base dialog that lists DomainReferenceDto rows in a single-selection grid with code, name and
 * path columns, each with its own filter. The constructor sets the caption, wraps the given
 * elements in a list data provider and builds the grid, which is added to the layout that
 * initBodyComponent creates. That layout must therefore already exist when the constructor runs.
 * Accepting closes the dialog and passes true to the registered handler. Every filter change
 * installs a case-insensitive substring filter on the provider.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

public abstract class AbstractDomainSelectionWindow extends ConfirmDialogBox
        implements FilterComponentGroup.FilterGroupListener {

    private static final long serialVersionUID = 9156200271789125861L;

    protected VerticalLayout layout;
    /**
     * The handler is transient, so it is not serialized with the dialog.
     */
    protected transient ConfirmDialogBox.MessageBoxResultHandler resultHandler;
    protected ListDataProvider<DomainReferenceDto> dataProvider;
    protected FilterGrid<DomainReferenceDto> grid;

    public AbstractDomainSelectionWindow(final String title, final Collection<DomainReferenceDto> elements) {
        this.setCaption(title);
        this.initDialogBody(elements);
    }

    protected void initDialogBody(final Collection<DomainReferenceDto> elements) {
        this.dataProvider = this.createDataProvider(elements);
        this.initGrid();
    }

    public AbstractDomainSelectionWindow withHandler(final ConfirmDialogBox.MessageBoxResultHandler handler) {
        this.resultHandler = handler;
        return this;
    }

    @Override
    public void accept() {
        // The dialog closes before the handler runs. With no handler registered, accepting only
        // closes it.
        close();

        if (resultHandler != null) {
            resultHandler.handleResult(true);
        }
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        // Fixed starting size of 700 by 400 pixels, which the user can then resize.
        setResizable(true);
        setWidth(700.0f, Sizeable.Unit.PIXELS);
        setHeight(400.0f, Sizeable.Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        this.layout = new VerticalLayout();
        this.layout.setMargin(false);
        this.layout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        this.layout.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);

        return this.layout;
    }

    /**
     * The columns are added before the filters, because the filters refer to the column ids
     * "code", "name" and "path". The subclass hook runs after the filters are set and before the
     * grid is placed in the layout.
     */
    private void initGrid() {
        this.grid = new FilterGrid<>(this);
        Grid<DomainReferenceDto> gridComponent = this.grid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setSelectionMode(Grid.SelectionMode.SINGLE);

        this.addColumns();
        gridComponent.setDataProvider(this.dataProvider);
        this.grid.addFilters(
                new FilterConfiguration.Builder().columnId("code").create(),
                new FilterConfiguration.Builder().columnId("name").create(),
                new FilterConfiguration.Builder().columnId("path").create());

        this.initGridContent();

        this.layout.addComponent(gridComponent);
    }

    /**
     * Subclasses override this hook to adjust the grid, such as its selection, once columns, data
     * and filters are in place.
     */
    protected void initGridContent() {
        // default implementation does nothing
    }

    private void addColumns() {
        Grid<DomainReferenceDto> gridComponent = this.grid.getGridComponent();
        gridComponent.addColumn((
                DomainReferenceDto e) -> (e.getCode())).setId("code").setCaption(Messages
                .message("domain.view.collection.code"));
        gridComponent.addColumn((
                DomainReferenceDto e) -> (e.getName())).setId("name").setCaption(Messages
                .message("domain.view.collection.name"));
        gridComponent.addColumn((
                DomainReferenceDto e) -> (e.getPath())).setId("path").setCaption(Messages
                .message("domain.view.collection.path"));
    }

    private ListDataProvider<DomainReferenceDto> createDataProvider(final Collection<DomainReferenceDto> elements) {
        return new ListDataProvider<>(elements);
    }

    /**
     * @see pl.dormezo.mpp.ui.filter.component.FilterComponentGroup.FilterGroupListener#filterChanged(pl.dormezo.mpp.ui.filter.component.FilterComponentGroup.FilterChangeEvent)
     */
    @Override
    public void filterChanged(final FilterComponentGroup.FilterChangeEvent event) {
        this.filter();
    }

    private void filter() {
        // The old filter is cleared first, so filters do not pile up. The lambda reads the current
        // filter values from the grid each time it tests a row.
        this.dataProvider.clearFilters();
        this.dataProvider.setFilter((DomainReferenceDto dto) ->
        {
            String codeFilter = this.normalizeValue((String) this.grid.getFilterValue("code"));
            String nameFilter = this.normalizeValue((String) this.grid.getFilterValue("name"));
            String pathFilter = this.normalizeValue((String) this.grid.getFilterValue("path"));

            // A row must match all three filters. A code filter "AB" becomes "ab" and matches the
            // code "xAbc", and an empty or null filter becomes "", which matches every row.
            return this.normalizeValue(dto.getCode()).contains(codeFilter)
                    && this.normalizeValue(dto.getName()).contains(nameFilter)
                    && this.normalizeValue(dto.getPath()).contains(pathFilter);

        });
    }

    /**
     * Null becomes "", so null fields and empty filters still work with contains.
     */
    private String normalizeValue(final String value) {
        return (value == null) ? "" : value.toLowerCase();
    }
}
