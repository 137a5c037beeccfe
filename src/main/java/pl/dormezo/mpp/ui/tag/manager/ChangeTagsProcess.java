/*
 * Background process that applies the tag changes chosen in SetTagWindow: runProcess hands the
 * work to the window, then reports completion to the listener. The pre and post steps do nothing.
 */
package pl.dormezo.mpp.ui.tag.manager;

import com.vaadin.ui.UI;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;

class ChangeTagsProcess extends AbstractProcess {

    private SetTagWindow managerWindow;

    ChangeTagsProcess(ProcessHandler processHandler, SetTagWindow managerWindow, SecurityContext sc, UI ui) {
        super(processHandler, sc, ui);
        this.managerWindow = managerWindow;
    }

    @Override
    protected void preProcess() {
        //No special logic here.
    }

    @Override
    protected void runProcess(ProcessProgressListener listener) {
        // The finish message is sent only after executeChangeProcess returns; if that call throws,
        // processIsFinished is never reached.
        managerWindow.executeChangeProcess(listener);

        listener.processIsFinished(Messages.message("parametrization.tags.manager.progress.finish"));
    }

    @Override
    protected void postProcess() {
        //No special logic here.
    }
}
