/*
 * Clones a parameter under a new code, using the checks in the base dialog. If the code already
 * exists, the user is asked whether to overwrite it, and only a yes leads to processClone.
 * processClone checks the code format, writes the new code and id 0 into the element, then runs a
 * progress-window process. That process saves through the service and closes both the progress
 * window and this dialog.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog;
import pl.dormezo.mpp.utils.validation.ParFunValidator;
import pl.dormezo.mpp.utils.validation.ValidationException;

public class ParameterCloneWindow extends AbstractCloneWindow {

    private static final long serialVersionUID = -1150555349067799498L;

    public ParameterCloneWindow(ParFunCloneService service, Trackable trackable) {
        super(service, trackable);
    }

    @Override
    protected void askForConfirmation(String newCodeValue, RegionVersionDto regionVersion) {
        // The overwrite dialog receives the element's own region version and the existing code's
        // one; the callback clones only on a true result, and this window is already closed by
        // accept.
        new OverwriteElementConfirmationDialog.OverwriteParameterConfirmationDialog(newCodeValue, element.getRegionVersion(), regionVersion).open(result -> {
            if (result) {
                processClone();
            }
        });
    }

    @Override
    protected void processClone() {
        try {
            // A format check beyond the blank check in accept; on failure an error notification is
            // shown and the element is left untouched because of the return.
            ParFunValidator.checkCode(newCode.getValue());
        } catch (ValidationException e) {
            Notification.show(e.getMessage(), Notification.Type.ERROR_MESSAGE);
            return;
        }
        ((ParameterDto) element).setCode(newCode.getValue());
        ((ParameterDto) element).setId(0);

        // From here the element already carries the new code and id 0, and that same object is
        // what saveClone receives.
        ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message("par-fun-clone.parameter.progress.title"));
        SecurityContext sc = SecurityHelper.getSecurityContext();
        // With no security context the clone is not started and only a notification appears,
        // though the element's code and id have already been changed above.
        if (sc == null) {
            Notification.show(Messages.message("common.authorization.problem"));
            return;
        }
        progress.runProgress(new CloneRegionProcess(progress, sc, UI.getCurrent()));
    }

    @Override
    protected String getWindowTitle() {
        return Messages.message("par-fun-clone.parameter.window.title");
    }

    @Override
    protected String getCodeCaption() {
        return Messages.message("par-fun-clone.parameter.label");
    }

    /**
     * An inner class, so the process can read the enclosing window's service and element and close
     * the window itself.
     */
    class CloneRegionProcess extends AbstractProcess {

        private final ProcessProgressWindow window;

        CloneRegionProcess(ProcessProgressWindow window, SecurityContext sc, UI ui) {
            super(window, sc, ui);
            this.window = window;
        }

        @Override
        protected void preProcess() {
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // The two windows close only after saveClone returns; the closing is passed to
            // UIRepaintUtil.repaint rather than done directly, and an exception from saveClone
            // skips it.
            service.saveClone(element, listener);
            UIRepaintUtil.repaint(() ->{
                window.close();
                ParameterCloneWindow.this.close();
            });
        }

        @Override
        protected void postProcess() {
        }
    }

}
