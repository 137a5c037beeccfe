/*
 * GUI side of removing a region or region version, called back by the region service.
 * interruptionReason shows why deletion is refused. makeDecision lists per-version counts of
 * attached domain elements, parameters and functions and asks the user to confirm. A yes, or
 * processRemove, starts RemoveRegionProcess in a progress window. That process swaps in the
 * window's progress listener, runs the ProcessHandler, closes the window and then runs the
 * caller's post-process callback. setProcessHandler must be called before the process runs,
 * because runProcess uses the handler directly.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.region.RegionVersionRemovingController;
import pl.dormezo.mpp.mp.service.region.RegionVersionStatistics;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;

public class GUIVerRemovingController implements RegionVersionRemovingController {

    /**
     * Optional callback run after a successful removal, such as showing the list or refreshing a
     * view; null is allowed and skipped.
     */
    private final Runnable postProcessRun;
    private pl.dormezo.mpp.mp.service.worksession.ProcessHandler handler;
    /**
     * Starts as a FakeProcessProgressListener so getProgressListener never returns null before a
     * process starts; runProcess replaces it with the window's listener.
     */
    private ProcessProgressListener progressListener;

    GUIVerRemovingController(Runnable postProcessRun) {
        this.postProcessRun = postProcessRun;
        progressListener = new FakeProcessProgressListener();
    }

    @Override
    public void interruptionReason(String reason) {
        InfoDialogBox.openInfoSmall(Messages.message("common.deleteNotAllowed"), reason);
    }

    @Override
    public void makeDecision(List<RegionVersionStatistics> statistics) {
        VerticalLayout layout = Layouts.verticalLayoutWithoutMargin();
        addHeaderLabel(layout);
        createInfoGrid(statistics, layout);
        addConfirmLabel(layout);
        // The confirm answer is passed to handleRemoveRegionProcess, so only a yes starts the
        // removal.
        ConfirmDialogBox.openConfirm(Messages.message("region.version.remove.popup.additional.elements"), layout, 735, 350, this::handleRemoveRegionProcess);
    }

    private void addHeaderLabel(VerticalLayout layout) {
        layout.addComponent(Labels.boldSectionLabel(Messages.message("region.version.remove.popup.exists.attached.elements")));
    }

    private void createInfoGrid(List<RegionVersionStatistics> statistics, VerticalLayout layout) {
        Grid<RegionVersionStatistics> infoGrid = Grids.nestedHyperonGrid();
        infoGrid.setSelectionMode(Grid.SelectionMode.NONE);
        infoGrid.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        // Four rows tall; statistics beyond that scroll inside the grid.
        infoGrid.setHeightByRows(4);
        infoGrid.setItems(statistics);
        infoGrid.setDataProvider(new ListDataProvider<>(statistics));
        initGridColumns(infoGrid);
        layout.addComponent(infoGrid);
    }

    private void initGridColumns(Grid<RegionVersionStatistics> infoGrid) {
        // Column widths add up to 140 + 3 × 192 = 716, which fits inside the 735 width passed to
        // the confirmation dialog.
        infoGrid.addColumn(item -> item.getVersionNumber()).setCaption(Messages.message("region.version.remove.popup.version.number")).setWidth(140D);
        infoGrid.addColumn(item -> item.getDomainElements()).setCaption(Messages.message("region.version.remove.popup.domain.elements")).setWidth(192D);
        infoGrid.addColumn(item -> item.getParameters()).setCaption(Messages.message("region.version.remove.popup.parameters")).setWidth(192D);
        infoGrid.addColumn(item -> item.getFunctions()).setCaption(Messages.message("region.version.remove.popup.functions")).setWidth(192D);
    }

    private void addConfirmLabel(VerticalLayout layout) {
        Label confirmLabel = Labels.boldSectionLabel(Messages.message("region.version.remove.popup.continue.info"));
        layout.addComponent(confirmLabel);
    }

    private void handleRemoveRegionProcess(boolean result) {
        if (result) {
            ProcessProgressWindow progress = new ProcessProgressWindow(
                    Messages.message("region.version.remove.popup.delete.element"));

            SecurityContext sc = SecurityHelper.getSecurityContext();
            // The security context is handed to the process. If none exists, the removal stops
            // here with a notification, and the progress window, though built, is never run.
            if (sc == null) {
                Notification.show(Messages.message("common.authorization.problem"));
                return;
            }
            progress.runProgress(new RemoveRegionProcess(progress, sc, UI.getCurrent()));
        }
    }

    @Override
    public ProcessProgressListener getProgressListener() {
        return progressListener;
    }

    @Override
    public void processRemove() {
        handleRemoveRegionProcess(true);
    }

    @Override
    public void setProcessHandler(pl.dormezo.mpp.mp.service.worksession.ProcessHandler handler) {
        this.handler = handler;
    }

    class RemoveRegionProcess extends AbstractProcess {

        private ProcessProgressWindow window;

        RemoveRegionProcess(ProcessProgressWindow window, SecurityContext sc,
                                   UI ui) {
            super(window, sc, ui);
            this.window = window;
        }

        @Override
        protected void preProcess() {
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // Exposes the window's listener through getProgressListener, so progress reported
            // while handleProcess runs reaches this window.
            GUIVerRemovingController.this.progressListener = listener;
            GUIVerRemovingController.this.handler.handleProcess(true);

            VaadinSession session = VaadinSession.getCurrent();
            // Closing a component from the process requires holding the Vaadin session lock. The
            // unlock sits in finally so a failing close cannot leave the session locked.
            session.getLockInstance().lock();
            try {
                window.close();
            } finally {
                session.getLockInstance().unlock();
            }
        }

        @Override
        protected void postProcess() {
            // Runs the caller's callback before the success notification; a null callback just
            // skips straight to the notification.
            if (postProcessRun != null) {
                postProcessRun.run();
            }
            Notification.show(Messages.message("dov.product.delete.success"));
        }

    }

}
