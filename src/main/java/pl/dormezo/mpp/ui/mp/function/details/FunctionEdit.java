/*
 * Editable view of one function: the form edits a copy of the bean, and the original is kept so
 * cancel can hand it back. Saving goes through several steps. A new function whose name already
 * exists needs overwrite confirmation. Next come the rights check and FunctionEditValidator, which
 * can call back into the ValidationReportPopups methods here. Persisting runs in a bound work
 * session, followed by change events and a reload of the bean and view. The region button starts
 * the same save and then attaches or detaches a region.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.HasValue;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDtoValidator;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetachUtil;

/**
 * Function edit view
 *
 */
public class FunctionEdit extends AbstractFunctionView implements ValidationReportPopups {

    private static final Logger log = LoggerFactory.getLogger(FunctionEdit.class);

    private static final long serialVersionUID = -9051416460654490076L;

    private final transient FunctionDtoValidator functionDtoValidator;

    private final transient SonarService sonarService;

    /**
     * Unmodified original, passed to cancel; the binder works on the copy made in the constructor.
     */
    private final transient FunctionDto oldFunction;

    /**
     * May be null; when set, its listener is told about each saved bean.
     */
    private transient EditFunctionRequest request;

    /**
     * Remembers whether the save came from the region button; read later by dialog callbacks, the
     * success notification and startManageRegion.
     */
    private boolean isRegionEvent;

    FunctionEdit(final FunctionEditPresenter.FunctionEditValueHolder valueHolder) {
        super(valueHolder.getPresenter(), valueHolder.getBean().copy(), valueHolder.getFunctionNameInputValidator());
        this.request = valueHolder.getRequest();
        this.functionDtoValidator = valueHolder.getFunctionDtoValidator();
        this.sonarService = valueHolder.getSonarService();
        this.oldFunction = valueHolder.getBean();
    }

    @Override
    protected void reinitializeType() {
        // A type change rebuilds the function body while keeping the typed code.
        reinitializeTypeForNewFunction();

    }

    @Override
    protected boolean isEditable() {
        return true;
    }

    @Override
    void setMode() {
        getDashboardButton().setEnabled(false);
        getHistoryButton().setEnabled(false);
        getCloneBtn().setEnabled(false);
        getAdditionalActionBtn().setEnabled(false);
    }

    private void reinitializeTypeForNewFunction() {
        // The editor content is captured before initEditor recreates the editor and restored
        // afterwards, so code survives the type change.
        final String editorContent = editor.getValue();

        final FunctionDto function = binder.getBean();
        final List<FunctionFormalArgumentDto> arguments = buildArguments(function);
        function.setImpl(FunctionFactory.createFunctionBody(getCurrentType(), arguments, editorContent));
        initEditor();
        editor.setValue(editorContent);
    }

    private List<FunctionFormalArgumentDto> buildArguments(final FunctionDto function) {
        List<FunctionFormalArgumentDto> arguments;
        // A function without an implementation gets a single default context argument; otherwise
        // its existing arguments are reused.
        if (function.getImpl() == null) {
            arguments = Collections.singletonList(FunctionFormalArgumentDto.newDefaultContext());
        } else {
            arguments = function.getImpl().getArguments();
        }
        return arguments;
    }

    @Override
    protected void addSpecificButtons() {
        addButton(saveButton());
        addButton(cancelButton());
    }

    private Button cancelButton() {
        Button button = PanelButtons.createDefaultCancelButton(event -> cancelAction());
        // Cancel and save both require the modification role; cancel hands the original bean to
        // the presenter.
        button.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return button;
    }

    private void cancelAction() {
        ((FunctionEditPresenter) presenter).cancel(oldFunction);
    }

    private Button saveButton() {
        Button button = PanelButtons.createDefaultSaveButton(event -> processSaveFunction(false));
        button.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return button;
    }

    @Override
    protected void addNameComponent(final VerticalLayout leftColumnLayout) {
        // Only new functions get a name field; existing functions cannot be renamed here.
        if (!isFunctionNew()) {
            return;
        }
        AbstractLayout namePanel = createNamePanel();
        TextField nameTextField = createNameTextField();

        namePanel.addComponent(nameTextField);
        leftColumnLayout.addComponent(namePanel);
    }

    private AbstractLayout createNamePanel() {
        AbstractLayout namePanel = new CssLayout();
        namePanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        namePanel.addStyleName("fun-details");
        return namePanel;
    }

    private TextField createNameTextField() {
        TextField nameTextField = new TextField(Messages.message("parametrization.functions.properties.name"));
        nameTextField.setWidth(70, Sizeable.Unit.PERCENTAGE);

        // The name is required and also checked by functionNameInputValidator. The raw HasValue
        // cast is why the getter and setter cast the bean and the value themselves.
        this.binder
                .forField((HasValue) nameTextField)
                .asRequired(Messages.message("parametrization.functions.properties.empty.name"))
                .withValidator((Validator<String>) (name, context) -> functionNameInputValidator.validate(name))
                .bind(
                        bean-> ((FunctionDto) bean).getName(),
                        (bean, value) -> ((FunctionDto) bean).setName((String) value));

        return nameTextField;
    }

    @Override
    public void regionButtonClicked() {
        // Runs the same save as the save button, but with the region flag set.
        processSaveFunction(true);
    }

    private void processSaveFunction(final boolean isRegionEvent) {
        // Kept in a field because later steps, including asynchronous dialog callbacks, need it.
        this.isRegionEvent = isRegionEvent;

        if (isNewFunctionAndAlreadyExists()) {
            createAskForOverwritePopup();
        } else {
            validateAndSaveFunction();
        }
    }

    private boolean isNewFunctionAndAlreadyExists() {
        return isFunctionNew() && functionWithEnteredNameAlreadyExists();
    }

    private void createAskForOverwritePopup() {
       // The dialog shows the entered name, the entered region version and the existing function's
       // region version; validation and save continue only on confirmation.
       new OverwriteElementConfirmationDialog.OverwriteFunctionConfirmationDialog(
               getEnteredName(),
               getEnteredRegionVersion(),
               presenter.getStatus(getEnteredName()).getRegionVersion())
               .open(result -> {
                    if (result) {
                        validateAndSaveFunction();
                    }
                });
    }

    private void validateAndSaveFunction() {
        boolean validToSave = hasRequireRightsAndIsValid();

        if (validToSave) {
            saveFunction();
        }

    }

    private boolean hasRequireRightsAndIsValid() {
        // Without write access, validation is skipped and a notification lists the missing rights.
        if (((FunctionEditPresenter) presenter).isWriteAccess()) {
            return validateFunction();
        } else {
            Set<String> missingRights = ((FunctionEditPresenter) presenter).getUserMissingWriteRights();

            Notification.show(Messages.message("parametrization.parameters.import.error.noRights",
                    Arrays.toString(missingRights.toArray())),
                    Notification.Type.ERROR_MESSAGE);

            return false;
        }
    }

    private boolean validateFunction() {
        // The validator gets the arguments, binder, DTO validator, Sonar service and this view,
        // which it can use to open the report dialogs below.
        final FunctionEditValueHolder valueHolder = new FunctionEditValueHolder(
                args,
                binder,
                functionDtoValidator,
                sonarService,
                this);

        FunctionEditValidator functionEditValidator = new FunctionEditValidator(valueHolder);

        return functionEditValidator.isValid();
    }


    private void saveFunction() {
        save();

        // Region handling happens only after the save, and only for region-triggered saves.
        if (isRegionEvent) {
            manageRegion();
        }
    }

    private void manageRegion() {
        // An existing region is detached, otherwise one is attached; both refresh the function
        // when done.
        if (getBoundedFunction().getRegion() != null) {
            detachRegion();
        } else {
            attachRegion();
        }
    }

    private void detachRegion() {
        new RegionAttachDetachUtil().detachRegionFunction(presenter,
                getBoundedFunction().getId(),
                result -> presenter.refreshFunction(getBoundedFunction()));
    }

    private void attachRegion() {
        // Rights and whether the function already has a region are computed for the single id
        // before the attach dialog opens.
        List<Integer> ids = new ArrayList<>();
        ids.add(getBoundedFunction().getId());
        boolean hasRights = presenter.hasRightsFor(ids);
        boolean hasRegion = presenter.functionsWithRegion(ids);

        RegionAttachDetachUtil.attachRegionFunction(ids,
                hasRights,
                hasRegion,
                presenter.getVersionSelectionService(),
                result -> presenter.refreshFunction(getBoundedFunction()),
                presenter.getCurrentProfileCode());
    }

    private void save() {
        presenter.workSessionBinder.executeWithBoundSession(true, this::saveFunctionWithBoundedSession);
    }

    private void saveFunctionWithBoundedSession() {
        try {
            final FunctionDto bean = getBoundedFunction();
            // The code is trimmed only for new objects.
            boolean isNew = bean.isNewObject();
            if (isNew) {
                bean.trimCode();
            }

            saveFunctionAndReloadView(bean);

            // Region-triggered saves skip the success notification.
            if (!isRegionEvent) {
                Notification.show(Messages.message("common.save.success"), Notification.Type.HUMANIZED_MESSAGE);
            }
        } finally {
            // The finally fires the work-session change event even when saving throws, so on
            // success it fires twice, once here and once in saveFunctionAndReloadView.
            presenter.eventBusGlobal.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());
        }
    }

    private void saveFunctionAndReloadView(final FunctionDto bean) {
        // The returned id drives the reload. For a new bean, a global function-changed event is
        // fired and the details view is opened for that id.
        int id = presenter.functionManager.createOrUpdateFunction(bean, presenter.getCurrentProfileCode());
        if (bean.isNewObject()) {
            presenter.eventBusGlobal.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.parFunChanged(LoginHelper.getCurrentUserName()));
            presenter.eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(id, bean.getCode(), id)));
        }
        presenter.eventBusGlobal.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());

        reloadFunction(bean, id);
    }


    private void reloadFunction(final FunctionDto bean, final int id) {
        // Order matters: notify the listener, copy the tester value, rebind the persisted bean,
        // then show it through the presenter.
        reloadListAdnDetails(bean);
        //magic to maintain tester's value
        presenter.setTesterValue(presenter.view.getTesterValue());

        reloadBeanFunction(id);
        ((FunctionEditPresenter) presenter).showFunction(presenter.functionManager.getFunction(id));
    }

    private void reloadListAdnDetails(final FunctionDto bean) {
        if (request != null) {
            request.getListener().functionChange(bean);
        }
    }

    private void reloadBeanFunction(final int id) {
        // Rebinds the form to the persisted version loaded by id.
        binder.setBean(presenter.functionManager.getFunction(id));
    }

    @Override
    protected void initEditor() {
        super.initEditor();

        // Runs on every initEditor call, including the rebuild after a type change, so each new
        // editor gets the listener.
        addValueChangeListenerToEditor();
    }

    private void addValueChangeListenerToEditor() {
        editor.addValueChangeListener(event -> editorAction());
    }

    private void editorAction() {
        // The first edit after validation clears the row annotations and re-enables the editor
        // worker.
        if (editor.getDoc().hasRowAnnotations()) {
            editor.clearRowAnnotations();
            editor.setUseWorker(true);
        }
    }

    private boolean isFunctionNew() {
        return getBoundedFunction().isNewObject();
    }

    @Override
    public BiConsumer<SonarReportResult, BindException> createFunctionValidationReportComponent() {
        // A positive result calls save() only, without the region step that saveFunction adds.
        return (report, errors) -> new FunctionValidationReportComponent((result) -> {
            if (result) {
                save();
            }
        }, report, errors, this).open();
    }

    @Override
    public void createFunctionBodyValidationConfirmBox(final String message) {
        ConfirmDialogBox.openConfirmSmallDialog(Messages.message("parametrization.functions.validation.title"),
                message,
                (result) -> {
                    if (result) {
                        // Confirming here runs saveFunction, so the region step still follows for
                        // region-triggered saves.
                        saveFunction();
                    }
                });
    }

    @Override
    public Consumer<Window.CloseEvent> startManageRegion() {
        // Returns a no-op consumer when the save was not region-triggered.
        return isRegionEvent ? event -> manageRegion() : event -> {};
    }

    private RegionVersionDto getEnteredRegionVersion() {
        return getBoundedFunction().getRegionVersion();
    }

    private String getEnteredName() {
        String name = getBoundedFunction().getName();
        // StringUtils.trim returns null for a null name.
        return StringUtils.trim(name);
    }

    private boolean functionWithEnteredNameAlreadyExists() {
        String enteredName = getEnteredName();
        // Blank or null names never count as existing, and the presenter is not asked about them.
        return !StringUtils.isBlank(enteredName) && presenter.getStatus(enteredName).isExist();
    }

}
