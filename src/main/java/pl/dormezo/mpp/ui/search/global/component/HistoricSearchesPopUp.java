/*
 * Shows past global searches in a resizable dialog as a read-only grid, one row per search, and
 * hands the clicked one back to the search view. The constructor builds the grid in a fixed order:
 * columns first, then a two-row header that finds its cells by the column ids set in addColumns,
 * then the data. When the view's search job is finished, clicking a row shows that entry straight
 * away. Otherwise a confirm dialog opens first, and its callback shows the entry. Showing an entry
 * always closes this dialog afterwards.
 */
package pl.dormezo.mpp.ui.search.global.component;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.components.grid.HeaderRow;
import com.vaadin.ui.renderers.DateRenderer;

import java.util.Arrays;
import java.util.Collection;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.search.global.GlobalSearchView;

public class HistoricSearchesPopUp extends InfoDialogBox {

    /**
     * The click handler asks this view whether a job is still running, and the chosen entry is
     * passed to it.
     */
    private GlobalSearchView searchView;

    public HistoricSearchesPopUp(GlobalSearchView searchView, Collection<HistoricGlobalSearchDto> historicEntries) {
        this.searchView = searchView;
        setContent(createRootLayout(historicEntries));
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        this.setResizable(true);
        this.setWidth(1350, Sizeable.Unit.PIXELS);
        this.setHeight(400, Sizeable.Unit.PIXELS);
        this.setCaption(message("global.search.history.popup.title"));
    }

    private Layout createRootLayout(Collection<HistoricGlobalSearchDto> historicEntries) {
        Layout layout = new HorizontalLayout();
        layout.setSizeFull();
        layout.addComponent(createHistoricSearchesPopupGrid(historicEntries));
        return layout;
    }

    private Grid<HistoricGlobalSearchDto> createHistoricSearchesPopupGrid(Collection<HistoricGlobalSearchDto> historicSearches) {
        Grid<HistoricGlobalSearchDto> grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.addStyleName("global-search-history-popup-table");
        // The columns must exist before configureHeaders runs, because it looks up header cells by
        // column id.
        addColumns(grid);

        configureHeaders(grid);

        // The item is read once here, so the confirm callback shows the row that was actually
        // clicked.
        grid.addItemClickListener(event -> {
            HistoricGlobalSearchDto historicGlobalSearchDto = event.getItem();
            if (searchView.isSearchJobFinished()) {
                showHistoricEntry(historicGlobalSearchDto);
            }
            else {
                ConfirmDialogBox.openConfirm(
                        message("global.search.history.popup.working.job.confirm.window.caption"),
                        message("global.search.history.popup.working.job.confirm.window.message"),
                        result -> showHistoricEntry(historicGlobalSearchDto)
                );
            }
        });

        addHistoricSearchesToGrid(grid, historicSearches);
        return grid;
    }

    private void addColumns(Grid<HistoricGlobalSearchDto> grid) {

        // Column ids reuse enum names. configureNonCategoryHeaders and configureSecondHeaderRow
        // look up cells by the same names, so renaming one side breaks the lookup.
        grid.addColumn(dto -> dto.getSearchPhrase())
                .setExpandRatio(1)
                .setId(NonGlobalSearchElementContainerProperty.SEARCH_PHRASE.name());

        // Boolean values are drawn as disabled check boxes, so they show a state but cannot be
        // toggled.
        grid.addComponentColumn(dto -> createRenderCheckBox(dto.isLikeSearch()))
                .setWidth(65)
                .setId(NonGlobalSearchElementContainerProperty.LIKE_SEARCH.name());

        // The format prints the date as year-month-day followed by hours:minutes:seconds, using
        // one argument twice.
        grid.addColumn(dto -> dto.getSearchDate())
                .setRenderer(new DateRenderer("%1$tF %1$tT"))
                .setWidth(155)
                .setId(NonGlobalSearchElementContainerProperty.DATE.name());

        // This adds one column per element of every category, in enum order, so the elements of
        // one category sit side by side and their top header cells can be joined. Each lambda
        // captures its own category and element, so a row's box is ticked only if that search had
        // the element checked in that category. The parameter matrix cell value column is 160
        // pixels wide and every other element column is 105.
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            for (GlobalSearchElement element : category.getSearchElements()) {
                grid.addComponentColumn(dto -> createRenderCheckBox(dto.getCheckedElements(category).contains(element)))
                        .setWidth(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE == element ? 160 : 105)
                        .setId(element.name());
            }
        }

        // Shows how many entries the historic search found, taken from the size of its entries
        // collection.
        grid.addColumn(dto -> dto.getEntries().size())
                .setWidth(120)
                .setId(NonGlobalSearchElementContainerProperty.FOUND_ENTRIES_COUNT.name());
    }

    private CheckBox createRenderCheckBox(boolean value) {
        CheckBox cb = new CheckBox();
        cb.setEnabled(false);
        cb.setValue(value);
        return cb;
    }

    private void configureHeaders(Grid<HistoricGlobalSearchDto> grid) {
        // prependHeaderRow inserts a new row at index 0 and pushes the grid's default header row
        // to index 1. The top row gets category and caption cells, and the lower row gets a
        // caption for each element.
        HeaderRow firstRow = grid.prependHeaderRow();
        configureFirstHeaderRow(firstRow);
        HeaderRow secondRow = grid.getHeaderRow(1);
        configureSecondHeaderRow(secondRow);
    }

    private void configureFirstHeaderRow(HeaderRow firstRow) {
        configureCategoryHeaders(firstRow);
        configureNonCategoryHeaders(firstRow);
    }

    private void configureCategoryHeaders(HeaderRow firstRow) {
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            // A category with several elements gets one cell joined across its element columns;
            // for example, elements A and B share a single top cell. A single-element category
            // labels only its own cell. A category with no elements would fail at index 0.
            if (category.getSearchElements().length > 1) {
                firstRow.join(Arrays.stream(category.getSearchElements())
                        .map(Enum::name)
                        .toArray(String[]::new))
                        .setText(getCategoryLocalisedMessage(category));
            }
            else {
                firstRow.getCell(category.getSearchElements()[0].name())
                        .setText(getCategoryLocalisedMessage(category));
            }
        }
    }

    private String getCategoryLocalisedMessage(GlobalSearchCategory category) {
        // The key is built from the category's toString in lower case; for example, a toString of
        // NAME gives global.search.category.name.
        return message("global.search.category." + category.toString().toLowerCase());
    }

    private void configureNonCategoryHeaders(HeaderRow firstRow) {
        // The four columns that are not elements get their caption in the top row. Only the
        // found-entries column has a tooltip that differs from its caption.
        firstRow.getCell(NonGlobalSearchElementContainerProperty.SEARCH_PHRASE.name())
                .setHtml(getHeaderHtmlSpanWithTooltip(message("global.search.history.popup.table.searchPhrase.caption")));
        firstRow.getCell(NonGlobalSearchElementContainerProperty.LIKE_SEARCH.name())
                .setHtml(getHeaderHtmlSpanWithTooltip(message("global.search.history.popup.table.likeSearch.caption")));
        firstRow.getCell(NonGlobalSearchElementContainerProperty.DATE.name())
                .setHtml(getHeaderHtmlSpanWithTooltip(message("global.search.history.popup.table.date.caption")));
        firstRow.getCell(NonGlobalSearchElementContainerProperty.FOUND_ENTRIES_COUNT.name())
                .setHtml(getHeaderHtmlSpanWithTooltip(message("global.search.history.popup.table.foundEntries.caption"),
                        message("global.search.history.popup.table.foundEntries.description")));
    }

    private String getHeaderHtmlSpanWithTooltip(String title) {
        // The caption is also used as its own tooltip.
        return getHeaderHtmlSpanWithTooltip(title, title);
    }

    private String getHeaderHtmlSpanWithTooltip(String title, String tooltip) {
        // Wraps the caption in a span whose title attribute gives the hover text. For example,
        // caption Date with tooltip Search date gives <span title="Search date">Date</span>.
        return String.format("<span title=\"%s\">%s</span>", tooltip, title);
    }

    private void configureSecondHeaderRow(HeaderRow secondRow) {

        // Only the elements of a category have a column (see addColumns).
        for (GlobalSearchElement element : Arrays.stream(GlobalSearchCategory.values())
                .flatMap(category -> Arrays.stream(category.getSearchElements())).toArray(GlobalSearchElement[]::new)) {
            // Each element cell shows a short caption, with the longer description as its tooltip.
            secondRow.getCell(element.name())
                    .setHtml(getHeaderHtmlSpanWithTooltip(getElementLocalisedTitleHeaderMessage(element),
                            getElementLocalisedDescriptionHeaderMessage(element)));
        }
    }

    private String getElementLocalisedTitleHeaderMessage(GlobalSearchElement element) {
        // For example, an element whose toString is CODE gives
        // global.search.history.popup.table.element.code.short.caption. The description key below
        // differs only in its last part.
        String key = "global.search.history.popup.table.element." +
                element.toString().toLowerCase() +
                ".short.caption";
        return message(key);
    }

    private String getElementLocalisedDescriptionHeaderMessage(GlobalSearchElement element) {
        String key = "global.search.history.popup.table.element." +
                element.toString().toLowerCase() +
                ".description";
        return message(key);
    }

    private void showHistoricEntry(HistoricGlobalSearchDto historicGlobalSearchDto) {
        // The view is told first and then this dialog closes, on both the direct click path and
        // the confirm path.
        searchView.showHistoricEntry(historicGlobalSearchDto);
        this.close();
    }

    /**
     * These are the ids of the columns that do not come from a search element. Their names must
     * not clash with element names, because both kinds serve as column ids in the same grid.
     */
    enum NonGlobalSearchElementContainerProperty {
        SEARCH_PHRASE,
        DATE,
        LIKE_SEARCH,
        FOUND_ENTRIES_COUNT
    }

    private void addHistoricSearchesToGrid(Grid<HistoricGlobalSearchDto> grid, Collection<HistoricGlobalSearchDto> historicEntries) {
        // The rows come from the collection passed to the constructor, and refreshAll makes the
        // grid redraw from it.
        ListDataProvider<HistoricGlobalSearchDto> dataProvider = new ListDataProvider<>(historicEntries);
        grid.setDataProvider(dataProvider);
        grid.getDataProvider().refreshAll();
    }


}
