/*
 * Confirmation dialog that clones a region version under a new number and description. Its fields
 * are bound to a RegionVersionDto prefilled with the source version id, the region id and the
 * number suggested by the service. A label shows how many objects the source version holds. accept
 * validates through the binder, checks that the number is unused, closes the dialog and runs
 * CloneRegionProcess in a ProcessProgressWindow. That process calls facade.cloneRegionVersion with
 * the dto and profile code.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;

class RegionVersionCloneDialog extends ConfirmDialogBox {

    private static final Logger log = LoggerFactory.getLogger(RegionVersionCloneDialog.class);

    private static final long serialVersionUID = -3915255381901875446L;

    private int regionId;
    private int sourceVersionId;
    private transient RegionService regionService;
    private transient MppFacade facade;
    private Binder<RegionVersionDto> binder;
    /**
     * Its id holds the source version id, not a new id; the clone call receives it together with
     * the entered number and description.
     */
    private RegionVersionDto dto;
    private String currentProfileCode;

    RegionVersionCloneDialog(MppFacade facade, RegionService regionService, int regionId,
                             int sourceVersionId, MessageBoxResultHandler handler, String currentProfileCode) {
        this.facade = facade;
        this.regionService = regionService;
        this.regionId = regionId;
        this.sourceVersionId = sourceVersionId;
        // handler is inherited from the superclass; it is handed to the progress window when
        // cloning starts.
        this.handler = handler;
        this.currentProfileCode = currentProfileCode;
        binder = new Binder<>();

        // The fields must be bound before createVersionDto calls readBean, or they would stay
        // empty; regionService must already be set because createSectionTitle queries it.
        initLayout();
        createVersionDto();
    }

    private void createVersionDto() {
        dto = new RegionVersionDto();
        dto.setId(sourceVersionId);
        dto.setRegionId(regionId);
        dto.setNumber(regionService.getNumberOfNewVersion(regionId));
        binder.readBean(dto);
    }

    @Override
    public void accept() {
        // writeBeanIfValid copies the field values into dto only when validation passes; otherwise
        // dto is left unchanged and only a notification is shown.
        if (binder.writeBeanIfValid(dto)) {
            cloneVersion();
        } else {
            Notification.show(Messages.message("validationError"));
        }
    }

    private void cloneVersion() {
        // The number is checked against the service at accept time, since the user may have edited
        // the suggested one; a used number keeps the dialog open with an error.
        if (regionService.isNumberNotUsed(regionId, dto.getNumber())) {
            // The dialog closes before the security context is checked, so when no context exists
            // the user sees only the notification and nothing runs.
            close();
            ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message("region.version.cloneDialog.cloningStatus"))
                    .withHandler(handler);
            SecurityContext sc = SecurityHelper.getSecurityContext();
            if (sc == null) {
                Notification.show(Messages.message("common.authorization.problem"));
                return;
            }
            // The security context and current UI are captured here, on the request that handled
            // the click, and passed to the process.
            progress.runProgress(new CloneRegionProcess(progress, sc, UI.getCurrent()));
        } else {
            Notification.show(Messages.message("region.version.cloneDialog.error.versionWithThisNumberAlreadyExists"), Notification.Type.ERROR_MESSAGE);
        }
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(400, Sizeable.Unit.PIXELS);
        setHeight(250, Sizeable.Unit.PIXELS);
        setCaption(Messages.message("region.version.cloneDialog.title"));
    }

    @Override
    protected Button createAcceptButton() {
        Button acceptButton = super.createAcceptButton();
        acceptButton.setCaption(Messages.message("region.version.cloneDialog.accept"));
        acceptButton.setWidth(190, Sizeable.Unit.PIXELS);
        return acceptButton;
    }

    private void initLayout() {
        VerticalLayout layout = getLayout();
        layout.setSpacing(true);
        layout.addComponent(createNumberTextField());
        layout.addComponent(createDescriptionTextField());
        layout.addComponent(createSectionTitle());
    }

    private TextField createDescriptionTextField() {
        TextField descriptionTextField = TextFields.createFullSizeTextField();
        descriptionTextField.setCaption(Messages.message("region.desc"));

        binder.forField((HasValue<String>) descriptionTextField)
                .bind(item -> item.getDescription(),
                        (bean, value) -> bean.setDescription(value));

        return descriptionTextField;
    }

    private TextField createNumberTextField() {
        TextField numberTextField = TextFields.createFullSizeTextField();
        numberTextField.setCaption(Messages.message("region.number"));

        binder.forField((HasValue<String>) numberTextField)
                .bind(item -> item.getNumber(),
                        (bean, value) -> bean.setNumber(value));

        return numberTextField;
    }

    private Label createSectionTitle() {
        // The count is queried once, when the dialog is built.
        long objectsCount = regionService.countObjectsInVersion(sourceVersionId);
        Label section = new Label(Messages.message("region.version.cloneDialog.sectionTitle", objectsCount));
        section.setStyleName(CSS.BOLD.getStyle());
        return section;
    }

    /**
     * A non-static inner class, so it reads dto and currentProfileCode from the enclosing dialog
     * when it runs, after accept has written the field values into dto. Its pre- and post-steps
     * are empty.
     */
    class CloneRegionProcess extends AbstractProcess {

        CloneRegionProcess(ProcessProgressWindow regionDetachProgressWindow, SecurityContext sc, UI ui) {
            super(regionDetachProgressWindow, sc, ui);
        }

        @Override
        protected void preProcess() {
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            facade.cloneRegionVersion(dto, listener, currentProfileCode);
        }

        @Override
        protected void postProcess() {
        }
    }
}
