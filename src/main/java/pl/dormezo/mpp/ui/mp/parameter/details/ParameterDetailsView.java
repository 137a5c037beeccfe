/*
 * Builds the detail screen for one parameter as a Vaadin component. It stacks a definition
 * section, an entries matrix section and an external source section in a vertical layout inside a
 * scrolling panel. The edited ParameterDto is the bean of a Binder, and nearly every user action
 * is forwarded to ParameterDetailsPresenter, usually after a write-access check that shows a
 * warning notification instead. Saving runs through level-uniqueness validation, then form
 * validation, then an overwrite confirmation for new parameters whose code already exists, and
 * finally writes the binder into the presenter's DTO under a progress window. refreshView re-reads
 * the presenter's DTO and decides which of the entries and external source sections is shown.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.Binder;
import com.vaadin.data.ValidationResult;
import com.vaadin.server.Page;
import com.vaadin.shared.Position;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.validation.BindException;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.parameter.filter.json.LevelValue;
import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.validator.LevelsUniqueValidator;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.details.history.ParametrizationHistoryWindow;
import pl.dormezo.mpp.ui.mp.parameter.ParameterCloneWindow;
import pl.dormezo.mpp.ui.mp.parameter.export.ParameterExporterProgressWindow;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetachUtil;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionWindow;
import pl.dormezo.mpp.ui.util.holders.RegionVersionSelectionWindowValueHolder;
import pl.dormezo.mpp.ui.util.parametrization.ChangeCodeEditorDialogBox;
import pl.dormezo.mpp.util.ui.AccordionSectionOptions;
import pl.dormezo.mpp.util.ui.html.HtmlUtils;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;
import pl.dormezo.mpp.utils.LexicalHelper;
import pl.dormezo.mpp.utils.validation.ValidationException;

/**
 * The sections receive this view in their constructors and call back into it through its
 * package-private methods, which mostly forward to the presenter.
 */
public class ParameterDetailsView extends CustomComponent{

    private static final Logger log = LoggerFactory.getLogger(ParameterDetailsView.class);
    private static final long serialVersionUID = -5871553603594098630L;
    /**
     * Resolved once, when the class is initialized, and reused by every access-denied notification
     * below.
     */
    private static final String ACCESS_DENIED_MESSAGE = message("authentication.login.accessDenied");
    static final String DEFINITION_SECTION = "definitionSection";
    /**
     * Being transient, the presenter is not serialized with the component and is null in a
     * deserialized copy until it is set again.
     */
    private transient ParameterDetailsPresenter parameterPresenter;
    private VerticalLayout mainLayout;
    private DataDefinitionComponent definitionSection;
    private EntryComponent parameterEntriesSection;
    private ExternalSourceComponent externalSourceSection;
    /**
     * Holds the parameter being shown as its bean; getParameter reads from here, so after each
     * setBean call the whole view works on the new DTO.
     */
    private Binder<ParameterDto> binder = new Binder<>();

    /**
     * The bean must be set before initComponents, because building the definition section reads
     * getParameter() for the title (code) and subtitle (id).
     */
    ParameterDetailsView(ParameterDetailsPresenter parameterPresenter, ParameterDto parameter) {
        this.parameterPresenter = parameterPresenter;
        binder.setBean(parameter);
        initComponents();
    }

    private void initComponents() {
        setSizeFull();
        setStyleName("view-with-scroll");

        //createMainLayout
        createMainLayout();

        //data defintion section
        createDataDefinitionSection();

        //parameter entries section
        createParameterEntriesSection();

        //external source section
        createExternalSourceSection();

        // Runs only after all three sections exist, since refreshView touches each of them.
        refreshView();

        setRootPanel();
    }

    private void setRootPanel() {
        // The Panel wraps the whole layout so the view scrolls when the sections are taller than
        // the screen.
        Panel panel = new Panel(mainLayout);
        panel.setSizeFull();
        setCompositionRoot(panel);
    }

    private RegionVersionDto getEnteredRegionVersion() {
        return getParameter().getRegionVersion();
    }

    /**
     * Trims surrounding whitespace, so "  ABC " becomes "ABC"; a null code stays null.
     */
    private String getEnteredCode() {
        final String value = getParameter().getCode();
        return value != null ? StringUtils.trim(value) : null;
    }

    /**
     * Reloads the parameter first, then fires the workspace change event, so listeners see the
     * reloaded state.
     */
    private void changeAndReloadView() {
        parameterPresenter.reloadParameter();
        parameterPresenter.getEventBus().fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());  //forces refresh of workspace screen if visible
    }

    void updatePageTitle() {
        definitionSection.setCaption(getParameterName());
        definitionSection.setSubtitle(getIdAndArchiveInfo());
    }

    /**
     * Works on a one-element id list holding the current parameter; the rights and existing-region
     * checks are computed here and passed in, and the callback repaints via changeAndReloadView
     * once the attach finishes.
     */
    private void attachRegion() {
        final List<Integer> ids = new ArrayList<>();
        ids.add(getParameter().getId());
        final boolean hasRights = parameterPresenter.hasRightsForCategories(ids);
        final boolean hasRegion = parameterPresenter.parametersWithRegion(ids);
        RegionAttachDetachUtil.attachRegionParameter(
                ids,
                hasRights,
                hasRegion,
                parameterPresenter.getVersionSelectionService(),
                result -> UIRepaintUtil.repaint(this::changeAndReloadView),
                parameterPresenter.getCurrentProfileCode());
    }

    /**
     * The result callback reloads the view the same way as attachRegion.
     */
    private void detachRegion() {
        RegionAttachDetachUtil.detachRegionParameter(
                parameterPresenter,
                getParameter().getId(),
                result -> UIRepaintUtil.repaint(this::changeAndReloadView));
    }

    /**
     * Guarded both by the annotation and by the presenter's runtime write check; without write
     * access only a warning is shown and nothing is edited.
     */
    @Secured("PAR_W")
    void startEditing(boolean definitionEdited) {
        if(parameterPresenter.hasWriteAccess()){
            IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.addToSessionProgressPopup.title"), true);
            parameterPresenter.edit(progressWindow, definitionEdited);
        } else {
            Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
        }
    }

    /**
     * Rebinds to the presenter's current DTO so that a reloaded or replaced parameter is what the
     * view shows and saves.
     */
    void refreshView() {
        binder.setBean(parameterPresenter.getParameterDto());

        boolean newParam = parameterPresenter.isNew();

        updatePageTitle();
        definitionSection.refresh();

        if (parameterPresenter.isExternalSourceVisible()) {
            externalSourceSection.refresh();
            makeExternalSourceSectionVisible();

        } else {
            // The active level filters are read before the entries are refreshed and then applied
            // again, so the user's filtering survives the refresh.
            final Collection<LevelValue> entriesActiveFilters = getEntriesActiveFilters();
            parameterEntriesSection.refresh();
            parameterEntriesSection.updateFilters(entriesActiveFilters);
            // Slave parameters always show their entries (read only); other parameters hide the
            // entries while they are still new.
            if(parameterPresenter.isSlaveParameter()){
                parameterEntriesSection.setVisible(true); //read only for slave parameters
            }else{
                parameterEntriesSection.setVisible(!newParam);
            }
            externalSourceSection.setVisible(false);
        }
        // A new parameter lets the definition section take all spare height; otherwise it gets 0
        // and the entries or external source section, both created with ratio 1, take the space.
        mainLayout.setExpandRatio(definitionSection, newParam ? 1 : 0);
    }

    private void makeExternalSourceSectionVisible() {
        externalSourceSection.setVisible(true);
        parameterEntriesSection.setVisible(false);
    }

    private Collection<LevelValue> getEntriesActiveFilters() {
        return parameterEntriesSection.getLevelFilters();
    }

    /**
     * Same capture-then-restore of the level filters as in refreshView, so reloading the entries
     * keeps the current filter.
     */
    void reloadEntriesLayout() {
        final List<LevelValue> matrixFilter = getMatrixFilter();
        parameterEntriesSection.reloadEntries();
        updateEntriesFilter(matrixFilter);
    }


    private void createMainLayout() {
        mainLayout = new VerticalLayout();
        mainLayout.setStyleName("parameter-details");
    }

    private void createDataDefinitionSection() {
        // The accordion starts expanded and carries the section id and the presenter's event bus.
        AccordionSectionOptions options = AccordionSectionOptions.builder()
                .body(createDataDefinitionLayout())
                .title(getParameterName())
                .subTitle(getIdAndArchiveInfo())
                .showBody(true)
                .eventBus(parameterPresenter.getEventBus())
                .id(DEFINITION_SECTION)
                .build();

        definitionSection = new DataDefinitionComponent(this, options);
        definitionSection.setWidth("100%");
        mainLayout.addComponent(definitionSection);
    }

    private VerticalLayout createDataDefinitionLayout(){
        VerticalLayout definitionDataLayout = new VerticalLayout();
        definitionDataLayout.setResponsive(true);

        return definitionDataLayout;
    }

    private void createParameterEntriesSection() {
        // The caption starts with the zero-count form; updateMatrixTitle replaces it with the real
        // row count later.
        parameterEntriesSection = new EntryComponent(this, createParameterEntriesLayout(), message("parametrization.parameters.entries.matrix.form3", 0));
        // Slave parameters get the read-only bar style, matching their read-only entries.
        if(parameterPresenter.isSlaveParameter()){
            parameterEntriesSection.setSectionBarReadOnlyStyle();
        }
        mainLayout.addComponent(parameterEntriesSection);
        mainLayout.setExpandRatio(parameterEntriesSection, 1.0f);
    }

    private VerticalLayout createParameterEntriesLayout() {
        VerticalLayout parameterEntriesLayout = new VerticalLayout();
        parameterEntriesLayout.setHeight("100%");
        return parameterEntriesLayout;
    }

    private void createExternalSourceSection() {
        externalSourceSection = new ExternalSourceComponent(this, createExternalSourceLayout(), message("parametrization.parameters.external.source.form"), true);
        mainLayout.addComponent(externalSourceSection);
        mainLayout.setExpandRatio(externalSourceSection, 1.0f);
    }

    private VerticalLayout createExternalSourceLayout() {
        VerticalLayout externalSourceLayout = new VerticalLayout();
        externalSourceLayout.setHeight("100%");
        return externalSourceLayout;
    }

    private String getParameterName() {
        // A new parameter shows a placeholder title instead of its code.
        return parameterPresenter.isNew() ? message("parametrization.parameters.newParameter") : getParameter().getCode();
    }

    private String getIdAndArchiveInfo() {
        // For id 42 this yields "ID: 42", with the archive message appended only for an archived
        // parameter.
        return String.format("ID: %d", getParameter().getId()) + (parameterPresenter.isArchive() ? message("parametrization.parameters.archive") : "");
    }

    void updateMatrixTitle(int rowsCount) {
        // sayEnding chooses one of the three wording forms according to rowsCount, each formatted
        // with the count.
        String caption = LexicalHelper.sayEnding(rowsCount,
                message("parametrization.parameters.entries.matrix.form1", rowsCount),
                message("parametrization.parameters.entries.matrix.form2", rowsCount),
                message("parametrization.parameters.entries.matrix.form3", rowsCount));
        // A suffix marks the caption when at least one level filter is active.
        if (!allFiltersAreEmpty()) {
            caption += message("parametrization.parameters.entries.matrix.viewFiltered");
        }

        parameterEntriesSection.setCaption(caption);
    }

    private boolean allFiltersAreEmpty() {
        return parameterEntriesSection.hasNoActiveFilters();
    }

    void updateEntriesFilter(Collection<LevelValue> filters) {
        parameterEntriesSection.updateFilters(filters);
    }

    List<String> getMasterParameterUniqueCodes() {
        return parameterPresenter.getMasterParameterUniqueCodes();
    }

    void setSlaveParamLevelColumnNameFromMasterLevel(String code) {
        parameterPresenter.setSlaveParamLevelColumnNameFromMasterLevel(code);
    }

    Set<Dictionary> getDictionaries() {
        return parameterPresenter.getDictionaries();
    }

    Collection<String> getFuncParamDictionaryType() {
        return parameterPresenter.getFuncParamDictionaryType();
    }

    Collection<String> getSandboxPaths() {
        return parameterPresenter.getSandboxPaths();
    }

    /**
     * The null guards keep this harmless if it runs before either section has been created, since
     * sections get this view while the layout is still being built; the two sections are always
     * toggled opposite to each other.
     */
    void showExternalSourceComponent(boolean show) {
        if (parameterEntriesSection != null) {
            parameterEntriesSection.setVisible(!show);
        }

        if (externalSourceSection != null) {
            externalSourceSection.setVisible(show);
            externalSourceSection.refresh();
        }
    }

    int countAllEntries(Collection<PropertyFilterable<?>> filterValues) {
        return parameterPresenter.countAllEntries(filterValues);
    }

    /**
     * Paged fetch: offset and limit come from the grid, and the filters are passed to the
     * presenter unchanged.
     */
    Stream<EntryListingDto> fetchEntries(int offset, int limit, Collection<PropertyFilterable<?>> filterValues) {
        return parameterPresenter.fetchEntries(offset, limit, filterValues);
    }

    void removeParameterEntry(int entityId) {
        parameterPresenter.removeParameterEntry(entityId);
    }

    int copyRow(String[] row) {
        return parameterPresenter.copyRow(row);
    }

    void updateCell(int entityId, int levelIndex, String value) {
        parameterPresenter.updateCell(entityId, levelIndex, value);
    }

    void navigateToCascade(String value) {
        parameterPresenter.navigateToCascade(value);
    }

    void switchEntriesEdited() {
        parameterPresenter.switchEntriesEdited();
    }

    void startEditingEntries() {
        // Same progress window as startEditing, with definitionEdited set to false.
        IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.addToSessionProgressPopup.title"), true);
        parameterPresenter.edit(progressWindow, false);
    }

    int addRow() {
        return parameterPresenter.addRow();
    }

    List<LevelValue> getMatrixFilter() {
        return parameterEntriesSection.getLevelFilters();
    }

    void cancelChanges() {
        // After the presenter discards the changes, the binder is pointed at its DTO again so the
        // fields show the restored values.
        parameterPresenter.cancelChanges();
        binder.setBean(parameterPresenter.getParameterDto());
    }

    void saveToDashboard() {
        // Builds a non-global dashboard filter named after the parameter, whose filter text is the
        // presenter's serialization of the current matrix level filters.
        final ParameterFilterDto dto = new ParameterFilterDto();
        dto.setGlobal(false);
        dto.setName(getParameter().getName());
        dto.setFilter(parameterPresenter.serialize(parameterEntriesSection.getLevelFilters()));
        ToDashboardWindow.processDashboardNewElement(new OrganizerParameter(dto, parameterPresenter.getParameterFilterService()));
    }

    void copyParameter() {
        // The clone window gets the result of copy() rather than the bound bean.
        ParameterDto clone = getParameter().copy();
        ParameterCloneWindow window = new ParameterCloneWindow(parameterPresenter, clone);
        window.open();
    }

    void showHistory() {
        final String title = message("parametrization.parameters.historyPopup.title", getParameter().getCode());
        new ParametrizationHistoryWindow(
                title,
                parameterPresenter.getHistoryDataProvider(),
                parameterPresenter.getHistoryFilters(),
                parameterPresenter.getOpenElement(),
                MpElementType.PARAMETER,
                parameterPresenter.getEventBus()
        ).open();
    }

    void showEditCodeDialog() {
        new EditParameterCodeDialogBox(parameterPresenter).open();
    }

    void exportParameter() {
        ParameterExporterProgressWindow progressBar = new ParameterExporterProgressWindow(parameterPresenter.getExcelParameterToFileProcessor(), parameterPresenter.getCurrentProfileCode());
        // Any exception from starting the export is logged and shown as an error notification; the
        // view stays open.
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(message("common.error"), message("parametrization.parameters.export.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    void importParameter() {
        // Import is refused only when the user has neither the SUPERPACK_IMPORT right nor write
        // access; either one alone is enough.
        if (!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT) && !parameterPresenter.hasWriteAccess()) {
            Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
        } else {
            parameterPresenter.importParameter();
        }
    }

    void exportParameterToCSV() {
        if (parameterPresenter.hasWriteAccess()) {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setSpacing(false);
            layout.addComponent(new Label(message("parametrization.parameters.csv.delimiter.label")));
            TextField delimiter = new TextField();
            // Defaults to "|" and allows at most three characters.
            delimiter.setValue("|");
            delimiter.setMaxLength(3);
            delimiter.setWidth(50, Unit.PIXELS);
            Binder<TextField> delimiterBinder = new Binder<>();
            // This binder has the text field itself as its bean type and is used by the confirm
            // dialog to validate the delimiter.
            delimiterBinder.forField(delimiter)
                    .withValidator((value, context) -> {
                                // Blank input or any letter or digit is rejected: ";" passes,
                                // while "a," or "  " fail.
                                if (StringUtils.isBlank(value)
                                        || value.chars().anyMatch(Character::isLetterOrDigit)) {
                                    return ValidationResult.error(message("parametrization.parameters.csv.delimiter.error"));
                                } else {
                                    return ValidationResult.ok();
                                }
                            })
                    .bind(AbstractTextField::getValue,
                            AbstractTextField::setValue);
            layout.addComponent(delimiter);
            ConfirmDialogBox.openConfirm(
                    message("parametrization.parameters.csv.delimiter.title"),
                    layout,
                    400,
                    150,
                    delimiterBinder,
                    result -> {if (result) {
                        // The delimiter is read when the user confirms, so whatever passed
                        // validation in the dialog is the value used.
                        ParameterExporterProgressWindow progressBar = new ParameterExporterProgressWindow(parameterPresenter.getCSVParameterToFileProcessor(delimiter.getValue()), parameterPresenter.getCurrentProfileCode());
                        try {
                            progressBar.start();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            Notification.show(message("common.error"), message("parametrization.parameters.export.error"), Notification.Type.ERROR_MESSAGE);
                        }
                    }
                    });
        } else {
            Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
        }
    }

    void importParameterFromCSV() {
        // Same either-right rule as importParameter.
        if (!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT) && !parameterPresenter.hasWriteAccess()) {
            Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
        } else {
            parameterPresenter.importParameterFromCSV();
        }
    }

    void removeParameter() {
        if (parameterPresenter.hasWriteAccess()) {
            ConfirmDialogBox.openConfirmSmallDialog(
                    message("common.deletePopup.title"),
                    message("parametrization.parameters.deletePopup.confirmationMessage"),
                    result -> {
                        if (result) {
                            // Deletion is by the parameter's code and happens only after the user
                            // confirms.
                            parameterPresenter.deleteParameters(getParameter().getCode());
                        }
                    }
            );
        } else {
            Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
        }
    }

    private boolean hasParameterRegion() {
        return getParameter().getRegion() != null;
    }

    void changeRegion() {
        if (parameterPresenter.hasWriteAccess()) {
            // An edited parameter is saved first with showNotification false; that save adds a
            // close listener on its progress window which then calls manageRegion, so the region
            // change follows the save.
            if (parameterPresenter.isEdited()) {
                saveParameter(false);
            } else {
                manageRegion();
            }
        } else {
            Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
        }
    }

    private void manageRegion() {
        // An existing region is detached; otherwise slaves attach a version only and all other
        // parameters go through the full attach flow.
        if (hasParameterRegion()) {
            detachRegion();
        } else if (isSlaveParameter()) {
            attachOnlyVersion();
        } else {
            attachRegion();
        }
    }

    private void attachOnlyVersion() {
        // Looks up region versions of parameters sharing this slave's master name; when there are
        // any, the first one's region is offered, otherwise it falls back to attachRegion.
        List<RegionVersionDto> versionsForParameter = parameterPresenter.getRegionVersionsFromParametersWithGivenName(getParameter().getMasterName());
        if (!versionsForParameter.isEmpty()) {
            openSelectVersionPopup(versionsForParameter.get(0));
        } else {
            attachRegion();
        }
    }

    private void openSelectVersionPopup(RegionVersionDto regionVersionDto) {
        final List<Integer> ids = new ArrayList<>();
        ids.add(getParameter().getId());

        // The holder carries the region code and id from the given version, this parameter's id
        // and its master name.
        RegionVersionSelectionWindowValueHolder valueHolder = new RegionVersionSelectionWindowValueHolder(regionVersionDto.getRegionCode(),
                regionVersionDto.getRegionId(), ids, MpElementType.PARAMETER, getParameter().getMasterName());
        new RegionVersionSelectionWindow(valueHolder, parameterPresenter.getVersionSelectionService(), result -> UIRepaintUtil.repaint(this::changeAndReloadView), parameterPresenter.getCurrentProfileCode()).open();
    }

    void addSlave() {
        if(parameterPresenter.hasWriteAccess()){
            parameterPresenter.addNewSlave();
        } else {
            Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
        }
    }

    List<ParameterDto> getAliases() {
        return parameterPresenter.getSlaves();
    }

    List<ParameterDto> getSiblingAliases() {
        return parameterPresenter.getSiblingSlaves();
    }

    void showParameter(String parameterCode, int id) {
        parameterPresenter.showParameter(parameterCode, id);
    }

    void findUsages() {
        parameterPresenter.findUsages();
    }

    void restoreParameter() {
        IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.archivePublishPopup.title"), true);
        parameterPresenter.fetchFromHistory(progressWindow);
    }

    boolean isArchivedParameter() {
        return parameterPresenter.isArchive();
    }

    boolean hasWriteAccess() {
        return parameterPresenter.hasWriteAccess();
    }

    boolean isSlaveParameter() {
        return parameterPresenter.isSlaveParameter();
    }

    boolean isEdited() {
        return parameterPresenter.isEdited();
    }

    boolean isNewParameter() {
        return parameterPresenter.isNew();
    }

    boolean areEntriesEdited() {
        return parameterPresenter.areEntriesEdited();
    }

    String getParameterCode() {
        return getParameter().getCode();
    }

    /**
     * Validation failures from the private overload become a warning notification; without write
     * access, the missing rights are listed in an error notification instead.
     */
    void saveParameter(boolean showNotification) {
        try {
            final ParameterDto parameter = getParameter();
            if (parameterPresenter.hasWriteAccess()) {
                saveParameter(parameter, showNotification);
            } else {
                final Set<String> missingRights = parameterPresenter.getUserMissingWriteRights();
                Notification.show(message("parametrization.parameters.import.error.noRights", Arrays.toString(missingRights.toArray())), Notification.Type.ERROR_MESSAGE);
            }
        } catch (ValidationException e) {
            log.error("", e);
            Notification.show(e.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
    }

    private void saveParameter(ParameterDto parameter, boolean showNotification) throws ValidationException {
        // A Spring BindException collects the level-uniqueness errors; any error stops the save
        // before the form is checked.
        BindException errors = new BindException(parameter, "parameter");
        LevelsUniqueValidator validator = new LevelsUniqueValidator();
        validator.validate(parameter, errors);
        if (errors.hasErrors()) {
            throw new ValidationException(message("parametrization.parameters.import.error.duplicatedLevels", validator.getMessage(errors)));
        }

        // Runs only when both the definition's levels and the binder's fields are valid; otherwise
        // a generic validation warning is shown.
        if (isValidToSave()) {
            if (parameterPresenter.isNew()) {
                // The existence check uses the trimmed code.
                ExistenceStatus status = parameterPresenter.getStatus(getEnteredCode());
                if (parameterWithGivenNameAlreadyExists(status)) {
                    // Saving continues only inside the confirmation callback, so this method
                    // returns without saving.
                    askForOverwriteConfirmation(status, showNotification);
                    return;
                }
            }

            saveChanges(showNotification);
        } else {
            Notification.show(message("common.validation.error"), Notification.Type.WARNING_MESSAGE);
        }
    }

    private boolean isValidToSave() {
        // Both conditions must hold: level definitions from the definition section and the
        // binder's own field validators.
        return definitionSection.areLevelsDefinitionValid() && binder.isValid();
    }

   boolean areOutputLevelsValid() {
        return definitionSection.areOutputLevelsValid();
    }

    private boolean parameterWithGivenNameAlreadyExists(ExistenceStatus status) {
        return status.isExist();
    }

    private void askForOverwriteConfirmation(ExistenceStatus status, boolean showNotification) {

        new OverwriteElementConfirmationDialog.OverwriteParameterConfirmationDialog(
                getEnteredCode(), getEnteredRegionVersion(), status.getRegionVersion())
                .open(result -> {
                    if (result) {
                        saveChanges(showNotification);
                    }
                });
    }

    /**
     * Runtime failures become an error notification with the exception text, while Vaadin binder
     * validation failures become a warning; this is Vaadin's ValidationException, not the
     * project's one thrown earlier.
     */
    private void saveChanges(boolean showNotification) {
        try {
            updateBinder();
            createProgressWindowAndSaveChanges(showNotification);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            Notification.show(message("common.errorOccurred"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
        } catch (com.vaadin.data.ValidationException e) {
            log.error(e.getMessage(), e);
            Notification.show(e.getMessage(), Notification.Type.WARNING_MESSAGE);
        }
    }

    private void updateBinder() throws com.vaadin.data.ValidationException {
        // The field values are written into the presenter's DTO; Vaadin's writeBean writes nothing
        // when a validator fails and throws instead.
        final ParameterDto parameter = parameterPresenter.getParameterDto();
        binder.writeBean(parameter);
        // The description is sanitized after the write, so the sanitized text is what gets saved.
        sanitizeUntrustedHTMLTags(parameter);
    }

    private void createProgressWindowAndSaveChanges(boolean showNotification) {
        IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.save.progressPopup.title"), true);
        // Only saves started with showNotification false, as changeRegion does, chain into
        // manageRegion when the progress window closes.
        if (!showNotification) {
            progressWindow.addCloseListener(v -> manageRegion());
        }

        parameterPresenter.saveChanges(showNotification, progressWindow);
    }

    private void sanitizeUntrustedHTMLTags(ParameterDto parameter) {
        parameter.setDescription(HtmlUtils.sanitizeUntrustedTags(parameter.getDescription()));
    }

    Binder<ParameterDto> getBinder() {
        return binder;
    }

    ParameterDto getParameter() {
        // Returns whichever DTO was last given to setBean: the constructor argument, or the
        // presenter's DTO after refreshView or cancelChanges.
        return binder.getBean();
    }

    List<TagDto> getAllCategories() {
        return parameterPresenter.getActiveTags();
    }

    void showMasterParameter() {
        parameterPresenter.showMasterParameter();
    }

    String getMasterCode() {
        return parameterPresenter.getMasterCode();
    }

    Collection<String> getExternalDataSources() {
        return parameterPresenter.getExternalDataSources();
    }

    void topNotification(String message) {
        // Plain notification at the top centre, shown for 200 ms.
        Notification n = new Notification(message);
        n.setPosition(Position.TOP_CENTER);
        n.setDelayMsec(200);
        n.show(Page.getCurrent());
    }

    void errorNotification(String message) {
        // Error notification at the top centre, shown for 2000 ms.
        Notification n = new Notification(message, Notification.Type.ERROR_MESSAGE);
        n.setPosition(Position.TOP_CENTER);
        n.setDelayMsec(2000);
        n.show(Page.getCurrent());
    }

    EventBus getEventBus() {
        return parameterPresenter.getEventBus();
    }

    void removeLevelFromLevelsBeforeParameterEdit(ParameterLevelDto parameterLevelDto) {
        parameterPresenter.removeLevelFromLevelsList(parameterLevelDto);
    }

    /**
     * Dialog for renaming the parameter's code, started with the current code as its value.
     */
    private class EditParameterCodeDialogBox extends ChangeCodeEditorDialogBox {

        private static final long serialVersionUID = 3111896106995419119L;

        EditParameterCodeDialogBox(ParameterDetailsPresenter presenter) {
            // The new value is trimmed to empty, so null becomes "" and " X " becomes "X", before
            // the presenter changes the code under a progress window; without write access only
            // the warning is shown.
            super(message("parametrization.parameters.editCodePopup.title"), ParameterDetailsView.this.getParameter().getCode(), presenter, (newValue, valueType) -> {
                if (presenter.hasWriteAccess()) {
                    IntegerProgressWindow progressWindow = new IntegerProgressWindow(message("parametrization.parameters.editCode.progressPopup.title"), true);
                    presenter.changeCode(progressWindow, StringUtils.trimToEmpty(newValue));
                } else {
                    Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
                }
            });
        }

        @Override
        protected void askForConfirmation(String newCode, RegionVersionDto existingVersion) {
            new OverwriteElementConfirmationDialog.OverwriteParameterConfirmationDialog(
                    newCode, ParameterDetailsView.this.getParameter().getRegionVersion(), existingVersion)
                    .open(result -> {
                        if (result) {
                            changeCode();
                        }
                    });
        }
    }
}
