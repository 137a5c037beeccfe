/*
 * Shows a profile's parameters in a filterable multi-select Vaadin grid and keeps the grid's
 * checkbox selection in step with the presenter's working set, keyed by parameter code. Rows are
 * loaded lazily through presenter.fetch and presenter.countAllEntries, both given the current
 * values of propertyToFilterMapping; each fetch re-selects the rows whose codes are in the working
 * set. Filter changes arrive through filterChanged, which updates that map and refreshes the data
 * provider. Toolbar buttons and a seven-entry popup delegate to the presenter, dialogs and
 * progress windows. The popup is enabled only while the working set is non-empty, and some entries
 * are switched by write rights.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.event.selection.MultiSelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.MultiSelectionModel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.hyperon.ui.component.dialog.ExportProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.processor.CodeProcessor;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.filter.component.FilterComponentUtils;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.ParameterListingFilterComponent;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExtractProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterUtils;
import pl.dormezo.mpp.ui.mp.parameter.imports.FromFileSelectorProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterExtractImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationSelectable;
import pl.dormezo.mpp.ui.mp.parametrization.ParametrizationStyleGenerator;
import pl.dormezo.mpp.ui.mp.parametrization.SelectImportHandler;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSetFilterable;
import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetachUtil;
import pl.dormezo.mpp.ui.tag.manager.SetTagWindow;
import pl.dormezo.mpp.util.ui.ExportParameter;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.FilesProvider;

/**
 * Listing parametrów dla danego profilu.
 */
class ParameterListView extends AbstractPanelView
    implements FilterComponentGroup.FilterGroupListener, WorkingSetFilterable, ParametrizationSelectable {

  /**
   * Used only by the two export actions to log a failed progress window start.
   */
  private static final Logger log = LoggerFactory.getLogger(ParameterListView.class);
  private static final long serialVersionUID = 4139596536232350541L;
  /**
   * Transient, so it is not serialized with the view; every action goes through this presenter.
   */
  private transient ParameterListPresenter presenter;
  /**
   * Wraps the Vaadin grid and holds the per-column filters addressed by column id.
   */
  private FilterGrid<ParameterListingDto> grid;
  /**
   * Popup whose layout entries are later enabled or disabled by position, so the order in which
   * they are added matters.
   */
  private PopupButton additionalActionBtn;
  private ParameterListingFilterComponent filterComponent;
  private Button toDashboardButton;

  /**
   * Current filter values keyed by property; they are passed to fetch, count, the extract
   * comparison and the dashboard serializer. An empty map means no filter and keeps the dashboard
   * button disabled.
   */
  private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();

  /**
   * Konstruktor tworzący komponent widoku.
   *
   * @param presenter Presenter odpowiadający za dane i logikę listingu parametru
   */
  ParameterListView(ParameterListPresenter presenter) {
    super(message("parametrization.parameters.title"));
    this.presenter = presenter;

    // addButtons assigns toDashboardButton and additionalActionBtn, which the selection and filter
    // listeners dereference later.
    addButtons();
    grid = createGrid();

    //tworzenie panelu filtrów
    filterComponent = new ParameterListingFilterComponent(this, presenter.getWorkingSet());
    filterComponent.setWidth(100, Sizeable.Unit.PERCENTAGE);
    filterComponent.addStyleName("parameter-filter");
    addComponent(filterComponent);
    Grid<ParameterListingDto> gridComponent = grid.getGridComponent();
    addComponent(gridComponent);
    // Ratio 1 lets the grid take the height that is left after the filter panel.
    setContentRatio(gridComponent, 1);
  }

  /**
   * metoda tworząca komponent grida.
   */
  private FilterGrid<ParameterListingDto> createGrid() {
    FilterGrid<ParameterListingDto> filterGrid = Grids.nestedHyperonFilterMultiSelectGrid(this);

    //FilterGrid
    Grid<ParameterListingDto> gridComponent = filterGrid.getGridComponent();
    gridComponent.setSizeFull();
    gridComponent.setStyleGenerator(new ParametrizationStyleGenerator<>());

    // The filter configurations refer to the column ids that configureColumns assigns, and the
    // data provider is attached last, once selection, columns and filters exist.
    configureSelectionMode(filterGrid);
    configureColumns(filterGrid);
    configureFilters(filterGrid);

    //ustawienie działania po kliknięciu w wiersz
    gridComponent.addItemClickListener(
        event ->
            presenter.showParameter(event.getItem()));
    addItems(filterGrid);
    return filterGrid;
  }

  /**
   * Metoda ustawiająca metodę selekcji.
   *
   * @param grid filtrowany grid z listingu parametrów
   */
  private void configureSelectionMode(FilterGrid<ParameterListingDto> grid) {
    // The cast holds only because the factory builds the grid in multi-select mode; any other
    // selection model would throw ClassCastException here.
    MultiSelectionModel<ParameterListingDto> selectionModel = (MultiSelectionModel<ParameterListingDto>) grid
        .getGridComponent().getSelectionModel();
    selectionModel.setSelectAllCheckBoxVisibility(MultiSelectionModel.SelectAllCheckBoxVisibility.VISIBLE);
    selectionModel.addMultiSelectionListener(
        this::createMultiSelectListener);
  }

  /**
   * Metoda zwracająca działanie Multiselection dla gridu z parametrami.
   */
  private void createMultiSelectListener(MultiSelectionEvent<ParameterListingDto> event) {
    // Only the change set is applied to the working set: codes of newly checked rows are added and
    // codes of unchecked rows are removed.
    event.getAddedSelection().forEach(dto -> presenter.getWorkingSet().addParameter(dto.getCode()));
    event.getRemovedSelection().forEach(dto -> presenter.getWorkingSet().removeParameter(dto.getCode()));

    // With write access every popup entry is enabled; otherwise only the write-dependent entries
    // at positions 3 to 6 are turned off, and the export entries keep their state.
    if (hasWriteAccessWithSelectedParams(event.getAllSelectedItems())) {
      enableAdditionalActionButtons();
    } else {
      disableDemandingWriteRightAdditionalActionButtons();
    }
    // refreshData re-fetches rows, and the fetch re-selects them from the working set;
    // refreshWorkingSet then updates the working-set button and the popup's enabled state.
    refreshData();
    refreshWorkingSet();
  }

  /**
   * Collects the tags of every selected row, resolves each through the presenter, and grants
   * access only when the presenter confirms rights for all of these tags and the user also holds
   * the modification right.
   */
  private boolean hasWriteAccessWithSelectedParams(Set<ParameterListingDto> selectedParams) {
    // nie sprawdzamy jesli żaden parametr nie jest zaznaczony i pozwalamy na otwarcie popupa przycisków

    if (presenter.noElementsSelected()) {
      return true;
    }
    // Tag names are resolved to TagDto through the presenter. The set removes duplicates when
    // several selected parameters share a tag.
    Set<TagDto> tags = selectedParams.stream()
        .flatMap(p -> p.getTags().stream())
        .map(tag -> presenter.getTag(tag))
        .collect(Collectors.toSet());
    return presenter.hasRightsForTags(tags)
        && UserRoleChecker.hasHyperonStudioModificationRight();
  }

  private void enableAdditionalActionButtons() {
    // Relies on the popup content being a VerticalLayout, as set up in additionalActionButton.
    VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
    // Every entry in the popup is enabled, whatever state it was given when it was built.
    for (Component component : layout) {
      component.setEnabled(true);
    }
  }

  private void disableDemandingWriteRightAdditionalActionButtons() {
    VerticalLayout layout = (VerticalLayout) additionalActionBtn.getContent();
    // Positions 3 to 6 are the set-region, detach-region, tag and remove entries, in the order
    // additionalActionButton adds them; reordering that method changes what gets disabled here.
    layout.getComponent(3).setEnabled(false);
    layout.getComponent(4).setEnabled(false);
    layout.getComponent(5).setEnabled(false);
    layout.getComponent(6).setEnabled(false);
  }

  /**
   * Metoda do odświeżania WorkingSetu.
   */
  private void refreshWorkingSet() {
    // The presenter trims the working set first, so the button and the enabled check below see the
    // trimmed size.
    presenter.removeParameterIfNotInCurrentPerspective();
    filterComponent.updateWorkingSetButton(this);
    // The popup can be opened only while at least one parameter is in the working set.
    additionalActionBtn.setEnabled(presenter.getWorkingSet().parameterSize() > 0);
    if (presenter.getWorkingSet().parameterSize() == 0) {
      // An empty working set also clears the grid's checkboxes, so no row stays checked without a
      // matching working-set entry.
      grid.getGridComponent().deselectAll();
    }
  }

  /**
   * Metoda służąca do konfiguracji kolumn.
   */
  private void configureColumns(FilterGrid<ParameterListingDto> grid) {
    Grid<ParameterListingDto> gridComponent = grid.getGridComponent();
    // The ids set here ("code", "categories", "regionString", "inputLevels") are the keys used by
    // configureFilters, updateFilter and filterByTag.
    gridComponent.addColumn(ParametrizationListingDto::getCode)
        .setId("code")
        .setWidth(450)
        .setCaption(getCaption("parametrization.parameters.properties.parameterName"));
    // Tags are joined with a bare comma, for example A and B become "A,B".
    gridComponent.addColumn(ParametrizationListingDto::getTags, tags -> String.join(",", tags))
        .setId("categories")
        .setSortable(false)
        .setWidth(205)
        .setCaption(getCaption("parametrization.parameters.properties.tags"));
    gridComponent.addColumn(ParametrizationListingDto::getRegion)
        .setId("regionString")
        .setWidth(110)
        .setCaption(getCaption("parametrization.parameters.properties.region"));
    // Input levels are joined like tags, for example levels 1 and 2 become "1,2"; the column is
    // not sortable and its width is not taken from content.
    gridComponent.addColumn(ParameterListingDto::getInputLevels,
        inputs -> String.join(",", inputs))
        .setId("inputLevels")
        .setSortable(false)
        .setMinimumWidthFromContent(false)
        .setCaption(getCaption("parametrization.parameters.properties.inputLevels"));
    // The cell shows the text form of the date, and the tooltip shows a full timestamp built from
    // the LocalDate at start of day.
    gridComponent.addColumn(ParametrizationListingDto::getLastModifiedAsString)
        .setId("lastChange")
        .setDescriptionGenerator(dto ->
            DateUtil.printTimestamp(convertToDate(dto.getLastModified())))
        .setWidth(145)
        .setStyleGenerator(dto -> "v-align-right")
        .setCaption(getCaption("parametrization.parameters.properties.last-change"));
  }

  private String getCaption(String captionCode) {
    // Every column caption is the translated message in upper case.
    return message(captionCode).toUpperCase();
  }

  /**
   * Metoda konwertująca LocalDate na Date.
   */
  private Date convertToDate(LocalDate lastModified) {
    // A LocalDate has no time, so the result is always midnight of that day in the JVM default
    // zone; a null date would throw NullPointerException here.
    return Date.from(lastModified.atStartOfDay()
        .atZone(ZoneId.systemDefault())
        .toInstant());
  }

  /**
   * Metoda do konfiguracji filtrów.
   */
  private void configureFilters(FilterGrid<ParameterListingDto> grid) {
    // One filter for each column except "lastChange", which has no filter.
    grid.addFilters(
        new FilterConfiguration.Builder()
            .columnId("code")
            .caption(createFilterExcludeCaption(message("parametrization.common.filters.code")))
            .create(),
        new FilterConfiguration.Builder()
            .columnId("categories")
            .caption(createFilterExcludeCaption(message("parametrization.common.filters.tag")))
            .create(),
        new FilterConfiguration.Builder()
            .columnId("regionString")
            .caption(createFilterExcludeCaption(message("parametrization.common.filters.region")))
            .create(),
        new FilterConfiguration.Builder()
            .columnId("inputLevels")
            .caption(createFilterExcludeCaption(message("parametrization.common.filters.level")))
            .create()
    );
  }

  /**
   * Metoda wybierająca wykluczenie filtrowanego elementu.
   */
  private String createFilterExcludeCaption(String filterType) {
    // The caption message gets two arguments: the translated word for parameters and the
    // translated filter type.
    return message("parametrization.common.filters.include.exclude",
        message("parametrization.common.filters.parameters"),
        filterType);
  }

  /**
   * Metoda do dodawania wierszy do gridu.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void addItems(FilterGrid<ParameterListingDto> grid) {
    Grid<ParameterListingDto> gridComponent = grid.getGridComponent();

    // A callback data provider: the first lambda serves a page, the second the total row count.
    gridComponent.setDataProvider(
        (sortOrders, offset, limit) -> {

          // Paging and sort orders come from the grid, and the filters come from the current map
          // values, so only filtered rows are fetched.
          Collection<ParameterListingDto> fetchedDtos = presenter.fetch(offset, limit, sortOrders, propertyToFilterMapping.values());

          // Rows are fetched again on every refresh, so selection is rebuilt from the working set
          // codes on each page load; this keeps rows checked across paging and filtering.
          Set<String> parameterCodes = presenter.getWorkingSet().getParameterCodes();

          fetchedDtos.forEach(dto -> {
            if (parameterCodes.contains(dto.getCode())) {
              // Selecting a row here can raise the multi-selection listener, which writes the same
              // code back into the working set.
              gridComponent.select(dto);
            }
          });

          return fetchedDtos.stream();
        },
        () -> presenter.countAllEntries(propertyToFilterMapping.values()));
  }

  /**
   * Metoda do odświeżania danych po zmianie w tabeli (np. zmiana tagu lub dodanie parametru).
   */
  @SuppressWarnings("unchecked")
  void refreshData() {
    // refreshAll makes the grid call the fetch and count callbacks again.
    grid.getGridComponent().getDataProvider().refreshAll();
    presenter.refreshWorkSession();
  }

  /**
   * Dodawanie przycisków.
   */
  private void addButtons() {
    // Buttons appear in the order they are added, and buildButtons is called once all are
    // registered.
    addButton(toDashboardButton());
    addButton(newParameterButton());
    addButton(importButton());
    addButton(selectFromFileButton());
    addButton(compareWithExtractButton());
    addButton(additionalActionButton());
    buildButtons();
  }

  /**
   * Metoda zawierająca przycisk do dodawania nowego parametru.
   */
  private Button newParameterButton() {
    Button button = PanelButtons.createAddButton(
        event -> presenter.addNewParam(),
        message("parametrization.parameters.newParam"));
    // The enabled state is decided once, when the button is built, from the user's roles.
    button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
    return button;
  }

  /**
   * Metoda tworząca i zawierająca przycisk do porównywania z extraktem.
   */
  private Button compareWithExtractButton() {
    Button button = Buttons.centeredStyledPanelButton(Icon.COMPARE,
        message("parametrization.common.filters.extract.button"));
    button.setDescription(message("parametrization.common.filters.extract.button.tooltip",
        message("parametrization.common.filters.extract.button.tooltip.parameters")));
    button.addClickListener(
        event -> compareWithExtract());
    return button;
  }

  /**
   * Metoda do porównania z extraktem.
   */
  private void compareWithExtract() {

    // The current filters are turned into a ParamFilter so the extract comparison covers the same
    // parameters the listing shows.
    ParamFilter filter = ParamFunctionFilterBuilder.buildParamFilter(propertyToFilterMapping.values());
    ParameterExtractImporterProgressWindow importProgress = new ParameterExtractImporterProgressWindow(
        filter,
        presenter.getCurrentProfileCode(),
        presenter.getParameterManager(),
        presenter.getMpService(),
        presenter.getExtractImportHandler()
    );
    UI.getCurrent().addWindow(importProgress);
  }

  /**
   * Metoda do tworzenia przycisku przenoszącego do dashboard.
   */
  private Button toDashboardButton() {
    toDashboardButton = PanelButtons.createDashboardButton(
        message("parametrization.parameters.dashboard"),
        event -> toDashboard());
    // The map is still empty while the constructor runs, so the button starts disabled until
    // filterChanged adds a filter.
    toDashboardButton.setEnabled(!propertyToFilterMapping.isEmpty());
    return toDashboardButton;
  }

  /**
   * Metoda, która przenosi na dashboard element listy zapisanych filtrów zaznaczony na filterComponent.
   */
  private void toDashboard() {
    // Builds a non-global saved filter named after the listing title, holding the serialized state
    // of the filter panel and the filter map.
    ParameterFilterDto dto = new ParameterFilterDto();
    dto.setGlobal(false);
    dto.setName(message("parametrization.parameters.title"));
    dto.setFilter(presenter.getFilterSerializator().serialize(filterComponent, propertyToFilterMapping));
    ToDashboardWindow
        .processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));

  }

  /**
   * metoda zawierająca przycisk do zaznaczania rekordów z pliku tekstowego.
   */
  private Button selectFromFileButton() {
    Button button = Buttons.centeredStyledPanelButton(Icon.MARK_FROM_FILE,
        message("parametrization.parameters.selectFromFile"));
    button.setDescription(message("parametrization.parameters.selectFromFile.tooltip"));
    button.addClickListener(event -> massExportAction());
    button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
    return button;
  }

  /**
   * Metoda z logiką odpowiadającą za wywołanie okna odpowiadającego za funkcjonalność zaznaczania rekordów z pliku tekstowego.
   */
  private void massExportAction() {
    // Opens the from-file selection window, whose handler is bound to this view with the PARAMETER
    // handler type.
    FromFileSelectorProgressWindow window = new FromFileSelectorProgressWindow(
        new SelectImportHandler(this, SelectImportHandler.HandlerType.PARAMETER));
    UI.getCurrent().addWindow(window);
  }

  /**
   * Metoda zawierająca przycisk do importu.
   */
  private Button importButton() {
    Button button = PanelButtons.createImportButton(
        event -> presenter.showImportWindow());
    button.addStyleName("mpp-button");
    button.setEnabled(UserRoleChecker.hasAnyParamWriteAndGuiEditionRights());
    return button;
  }

  /**
   * Metoda zawierająca dodatkowe przyciszki elementu.
   */
  private Button additionalActionButton() {
    // Starts disabled; refreshWorkingSet enables it once the working set holds a parameter.
    this.additionalActionBtn = Buttons.additionalPanelBtn(Icon.HAMBURGER);
    additionalActionBtn.setDescription(message("parametrization.parameters.additionalAction"));
    additionalActionBtn.setEnabled(false);

    // The add order below fixes positions 0 to 6 in the layout, and
    // disableDemandingWriteRightAdditionalActionButtons relies on these positions.
    VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
    popupLayout.addComponent(exportButton());
    popupLayout.addComponent(exportCodesButton());
    popupLayout.addComponent(extractButton());
    popupLayout.addComponent(setRegionButton());
    popupLayout.addComponent(detachRegionButton());
    popupLayout.addComponent(tagButton());
    popupLayout.addComponent(removeButton());

    return additionalActionBtn;
  }

  /**
   * Metoda zawierająca przycisk do usuwania rekordów.
   */
  private Button removeButton() {
    Button button = PanelButtons.createRemoveButton(
        event -> removeAction());
    // Starts enabled only with presenter write access and the modification right; selection
    // changes may later toggle it.
    button.setEnabled(hasWriteAccessAndGuiEditionRight());
    return button;
  }

  /**
   * Metoda odpowiadająca za usuwanie rekordów i odświeżenie widoku po zatwierdzeniu usuwania.
   */
  private void removeAction() {
    // The ids drive the rights check and the count shown in the dialog, and the codes are read
    // before the dialog opens and handed to its callback for deletion.
    List<Integer> ids = presenter.getWorkingSet().getParameterIds();
    Collection<String> codes = presenter.getWorkingSet().getParameterCodes();
    // Without rights for the tags of these parameters, only an info dialog is shown and nothing is
    // deleted.
    if (presenter.hasRightsForTagsFor(ids)) {
      ConfirmDialogBox.openConfirmSmallDialog(
          message("common.deletePopup.title"),
          message("parametrization.parameters.removePopup.confirmationMessage", ids.size()),
          result -> processResult(codes, result));
    } else {
      InfoDialogBox.openInfoSmall(message("parametrization.parameters.noRights.title"),
          message("parametrization.parameters.noRights.msg"));
    }
  }

  private void processResult(Collection<String> codes, boolean result) {
    // A declined confirmation does nothing; on confirm, parameters are deleted by code, then the
    // working set and the grid are refreshed.
    if (result) {
      presenter.deleteParameters(codes);
      refreshWorkingSet();
      refreshData();
    }
  }

  /**
   * Metoda zawierająca przycisk do przypisywania tagów.
   */
  private Button tagButton() {
    Button button = Buttons.linkButton(Icon.TAG,
        message("parametrization.tags.manager.button"));
    button.setDescription(message("parametrization.tags.manager.button.tooltip",
        message("parametrization.tags.manager.button.tooltip.parameters")));
    button.addClickListener(
        event -> setTagAction());
    button.setEnabled(hasWriteAccessAndGuiEditionRight());
    return button;
  }

  /**
   * Metoda z logiką przypisywania tagów.
   */
  private void setTagAction() {
    List<Integer> ids = presenter.getWorkingSet().getParameterIds();
    // The tag window receives the working-set ids and refreshes the grid on every result it
    // reports.
    SetTagWindow window = new SetTagWindow(MpElementType.PARAMETER, ids, result -> refreshData(),
        presenter.getSetTagFacade());
    window.open();
  }

  /**
   * Metoda zawierająca przycisk usuwający przypisanie regionu.
   */
  private Button detachRegionButton() {
    Button button = Buttons.linkButton(Icon.DETACH_REGION, message("parametrization.parameters.detachRegion"));
    button.setDescription(message("parametrization.parameters.detachRegion"));
    button.addClickListener(event -> detachRegionAction());
    button.setEnabled(hasWriteAccessAndGuiEditionRight());
    return button;
  }

  /**
   * Metoda zawierająca przycisk do przypisywania regionu.
   */
  private Button setRegionButton() {
    Button button = Buttons.linkButton(Icon.SET_REGION, message("parametrization.parameters.setRegion"));
    button.setDescription(message("parametrization.parameters.setRegion"));
    button.addClickListener(event -> setParameterRegion());
    button.setEnabled(hasWriteAccessAndGuiEditionRight());
    return button;
  }

  /**
   * Metoda zawierająca przycisk exportu do excela.
   */
  private Button extractButton() {
    Button button = Buttons.linkButton(Icon.EXPORT, message("parametrization.parameters.extract.button"));
    button.setDescription(message("parametrization.parameters.extract.button"));
    button.addClickListener(event -> extractAction());
    return button;
  }

  /**
   * Metoda z logiką eksportu do excela.
   */
  private void extractAction() {
    // Exports with the extract processor for the current profile; a failure to start is logged and
    // shown as an error notification instead of being rethrown.
    ParameterExtractProgressWindow progressBar = new ParameterExtractProgressWindow(
        presenter.getExcelExtractParameterToFileProcessor(),
        presenter.getCurrentProfileCode());
    try {
      progressBar.start();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      Notification.show(
          message("common.error"),
          message("parametrization.parameters.extract.error"),
          Notification.Type.ERROR_MESSAGE
      );
    }

  }

  /**
   * Metoda zawierająca przycisk eksportu kodów.
   */
  private Button exportCodesButton() {
    Button button = Buttons.linkButton(Icon.CODES_EXPORT, message("common.codesExport"));
    button.setDescription(message("common.codesExport"));
    button.addClickListener(event -> exportCodes());
    return button;
  }

  /**
   * Metoda zawierająca przycisk masowego exportu.
   */
  private Button exportButton() {
    Button button = Buttons.linkButton(Icon.MASS_EXPORT, message("common.massExportToXlsx"));
    button.setDescription(message("common.massExportToXlsx"));
    button.addClickListener(event -> massExportEvent());
    return button;
  }

  /**
   * Metoda z logiką masowego eksportu.
   */
  private void massExportEvent() {

    // Same pattern as extractAction but with the mass-export processor and its own error message.
    ParameterExporterProgressWindow progressBar = new ParameterExporterProgressWindow(
        presenter.getExcelParameterToFileProcessor(),
        presenter.getCurrentProfileCode());

    try {
      progressBar.start();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      Notification.show(
          message("common.error"),
          message("parametrization.parameters.export.error"),
          Notification.Type.ERROR_MESSAGE
      );
    }

  }

  /**
   * Metoda sprawdzająca czy użytkownik ma uprawienia do zapisu i zmiany danych.
   *
   * @return czy użytkownik ma uprawienia do zapisu i zmiany danych
   */
  private boolean hasWriteAccessAndGuiEditionRight() {
    // Both the presenter's write access and the modification right are required.
    return presenter.isWriteAccess() && UserRoleChecker.hasHyperonStudioModificationRight();
  }

  /**
   * Metoda odpowiadająca za zmianę filtrów listy.
   */
  public void updateFilter(ManyParamFunFilter parameters) {
    // Applies one saved filter: the panel is updated, each grid column filter is set from the
    // included and excluded lists, and the included codes are added to the working set through
    // select.
    filterComponent.updateFilter(parameters);

    grid.updateFilter("code", parameters.getParameterName());
    grid.updateFilter("categories", FilterUtils.getAsString(parameters.getIncludedCategories(), parameters.getExcludedCategories()));
    grid.updateFilter("regionString", FilterUtils.getAsString(parameters.getIncludedRegVersions(), parameters.getExcludedRegVersions()));
    grid.updateFilter("inputLevels", FilterUtils.getAsString(parameters.getIncludedLevels(), parameters.getExcludedLevels()));

    select(parameters.getIncludedCodes());
  }

  /**
   * Metoda odpowiadająca za usuwanie filtrów.
   */
  public void clearFilters() {
    filterComponent.clearFilters();
    grid.clearFilters();
  }

  /**
   * Metoda do wywołania odpowiedniego okna, odpowiadającego za przypisanie regionu dla parametru.
   */
  private void setParameterRegion() {
    // The rights and region checks are made up front for the working-set ids and passed to the
    // attach helper, which refreshes the view through the callback.
    List<Integer> selectedIds = presenter.getWorkingSet().getParameterIds();

    boolean hasRights = presenter.hasRightsForTagsFor(selectedIds);
    boolean hasRegion = presenter.parametersWithRegion(selectedIds);

    RegionAttachDetachUtil.attachRegionParameter(selectedIds, hasRights, hasRegion,
        presenter.getVersionSelectionService(), result -> this.refreshDataAndWorkingSet(),
        presenter.getCurrentProfileCode());
    // The view is also refreshed as soon as the helper call returns, in addition to the callback
    // refresh.
    refreshDataAndWorkingSet();
  }

  /**
   * Metoda odświeżająca dane po wykonaniu operacji.
   */
  void refreshDataAndWorkingSet() {
    // refreshData already calls refreshWorkSession once; it is called again after the working set
    // has been refreshed.
    refreshData();
    refreshWorkingSet();
    presenter.refreshWorkSession();
  }

  private void exportCodes() {
    // The codes are copied into a list so they can be sorted, giving an alphabetical export.
    List<String> codes = new ArrayList<>(presenter.getWorkingSet().getParameterCodes());
    Collections.sort(codes);

    ExportProcessProgressWindow progress = new ExportProcessProgressWindow(
        message("parametrization.functions.codeExport.title"));

    // The file content is built from the sorted codes; the result is exported as a TXT file under
    // the base name "params-codes".
    FilesProvider filesProvider = new CodeProcessor(codes, "params");
    progress.runProgress(new ExportParameter(
        SecurityHelper.getSecurityContext(),
        filesProvider, "params-codes",
        BasicExporter.FileType.TXT
    ));
  }

  /**
   * Metoda odpowiadająca za usuwanie regionu dla wybranych parametrów.
   */
  private void detachRegionAction() {
    // Rights are checked against the tags of the working-set parameters before any confirmation is
    // offered.
    boolean hasRights = presenter.hasRightsForTagsFor(presenter.getWorkingSet().getParameterIds());

    if (hasRights) {
      ConfirmDialogBox.openConfirmSmallDialog(
          message("parametrization.parameters.detachRegion.dialog.title"),
          message("parametrization.parameters.detachManyRegions.dialog.msg"),
          this::handleResult);
    } else {
      InfoDialogBox.openInfoSmall(message("parametrization.parameters.noRights.title"),
          message("parametrization.parameters.noRights.msg"));
    }
  }

  /**
   * Metoda odpowiadająca za sczytywanie wyniku wykonania procedury odznaczania regionu.
   */
  public void handleResult(boolean result) {
    if (result) {
      // The progress window reports back through the private processResult(boolean) overload, not
      // the two-argument one used for deletion.
      ProcessProgressWindow progress = new ProcessProgressWindow(
          message("parametrization.parameters.detachRegion.dialog.title"))
          .withHandler(this::processResult);
      SecurityContext sc = SecurityHelper.getSecurityContext();
      // Without a security context the detach is aborted with a notification before any background
      // work starts.
      if (sc == null) {
        Notification.show(message("common.authorization.problem"));
        return;
      }
      // The security context and current UI are passed on so the detach process can run outside
      // the request thread and still reach the session and this view.
      progress.runProgress(new DetachRegionProcess(progress, sc, UI.getCurrent(), presenter, this));
    }
  }

  /**
   * Metoda do kontrolowania progres windowa.
   */
  private void processResult(boolean result) {
    // A false result gets a warning message, and the grid is refreshed in either case.
    if (!result) {
      Notification.show(message("parametrization.parameters.detachRegion.noParam"), Notification.Type.WARNING_MESSAGE);
    }
    refreshData();
  }

  /**
   * Metoda odpowiadająca za filtrowanie elementów listy po tagach.
   */
  void filterByTag(TagDto tag) {
    // Every column filter is cleared first, so the listing then shows only the rows matching this
    // tag name.
    grid.clearFilters();
    grid.updateFilter("categories", tag.getName());
  }

  /**
   * Metoda odpowiadająca za zapisanie i ustawienie zmiany filtra.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
    // The map is updated from the event before the data refresh, so the next fetch and count use
    // the new filters.
    FilterComponentUtils.updateFilterMap(propertyToFilterMapping, event);
    toDashboardButton.setEnabled(!propertyToFilterMapping.isEmpty());

    // Clearing a filter resets the select-all checkbox but keeps the individual selections.
    if (!event.getClearedFilterIds().isEmpty()) {
      deselectGlobalCheckbox();
    }
    grid.getGridComponent().getDataProvider().refreshAll();
  }

  /**
   * Metoda odpowiadająca za deselekcję zaznaczenia globalnego checboxa.
   */
  private void deselectGlobalCheckbox() {
    MultiSelectionModel<ParameterListingDto> selectionModel = (MultiSelectionModel<ParameterListingDto>)
        grid.getGridComponent().getSelectionModel();
    // The current selection is kept before deselectAll and restored right after, so the select-all
    // box ends unchecked while the same rows stay checked.
    Set<ParameterListingDto> selectedItems = selectionModel.getSelectedItems();
    selectionModel.deselectAll();
    selectionModel.selectItems(selectedItems.toArray(new ParameterListingDto[0])); // deselectAll() przy każdym zmianie filtra spowoduje, że checkbox będzie odznaczony i nie będzie można zaznaczyć wszystkich elementów
  }

  /**
   * Metoda odznaczająca wszystkie elementy gridu.
   */
  @Override
  public void removeSelected() {
    // Clears only the grid's checkboxes; the multi-selection listener then removes the unchecked
    // codes from the working set.
    grid.getGridComponent().getSelectionModel().deselectAll();
  }

  /**
   * Metoda do uaktualnienia kontekstu zaznaczeń dla menadżera zaznaczeń.
   */
  @Override
  public Stream<ParametrizationListingDto> getAvailableData() {
    // Fetches every row with no filters and no sort, using the unfiltered count as the page size;
    // the identity map only widens the stream to the interface's element type.
    return  presenter.fetch(0, presenter.countAllEntries(Collections.emptyList()), Collections.emptyList(), Collections.emptyList())
            .stream()
            .map(Function.identity());
  }

  /**
   * Metoda odpowiadająca za odswiezenie gridu i working setu po dodaniu kolekcji parametrów.
   */
  @Override
  public void select(Collection<String> codes) {
    // Each code is added to the working set; refreshData then re-fetches, and the fetch checks the
    // matching rows, before the working-set state is refreshed.
    codes.forEach(code -> presenter.getWorkingSet().addParameter(code));
    refreshData();
    refreshWorkingSet();
  }

  /**
   * Metoda zwracająca sesję z UI.
   */
  VaadinSession getVaadinSession() {
    // getUI() returns null while the view is not attached, so this call needs an attached view.
    return getUI().getSession();
  }

}
