/*
 * Shows a confirmation window while a session publish runs on a worker thread, and turns the
 * user's click into a continue, rebase or cancel outcome. makeDecisionIfShouldBeProcess hands a
 * DecisionRunnable to the UI and then polls the volatile decision flag until a button handler sets
 * it. The flags continuePublish and rebaseNecessary are written on the UI side. They are then read
 * by processAfterDecision, which may resume the handler, and by refresh, which fires a bus event
 * and shows a notification. For publishing to resume, setHandler must have been called before the
 * decision.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.mpp.mp.api.dto.worksession.CohesionConflictElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;

/**
 * Tworzy i wyświetla okienko potwierdzenia w przypadku próby utrwalenia sesji roboczej.
 *
 */
public class GuiChangedElementController extends ProcessProgressWindow implements ChangedElementController {

    private static final Logger log = LoggerFactory.getLogger(GuiChangedElementController.class);

    private static final long serialVersionUID = 6477281781596918910L;

    private transient ProcessHandler handler;

    private transient EventBus eventBus;

    /**
     * Set only by rebaseClicked; refresh checks it before continuePublish, so a required rebase
     * wins over the confirmation.
     */
    private volatile boolean rebaseNecessary = false;

    /**
     * Loop condition for the waiting thread; cleared when the window content is built and set by
     * each of the three button handlers.
     */
    private volatile boolean decision;

    /**
     * Starts true, but run() clears it, so only acceptClicked leaves it true after a decision;
     * cancel leaves both flags false.
     */
    private volatile boolean continuePublish = true;

    GuiChangedElementController(String title, EventBus eventBus) {
        super(title);
        this.eventBus = eventBus;
    }

    /**
     * Blocks the calling thread, polling every 500 ms, until the user clicks a button in the
     * window built on the UI thread. UI.getCurrent() must return the UI that shows this window.
     * Cohesion conflicts are not listed apart: those with details come in changedElements or toRebaseElements.
     */
    @Override
    public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
                                              Collection<WorkSessionChangedElementDto> toRebaseElements,
                                              Collection<CohesionConflictElement> cohesionConflictElements) {
        // Captured on the calling thread so the Runnable and the button handlers can later target
        // the same UI.
        UI ui = UI.getCurrent();
        UIRepaintUtil.repaint(new DecisionRunnable(ui, changedElements, toRebaseElements), ui);
        boolean interrupted = false;

        // An interrupt does not end the wait: the loop keeps sleeping until a button sets
        // decision, and the interrupt is only remembered.
        while (!decision) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                log.error("", e);
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restores the interrupt status swallowed by the catch so code above this call still
            // sees it.
            Thread.currentThread().interrupt();
        }
        processAfterDecision();
    }

    /**
     * Three outcomes: a needed rebase fires newRebaseNecessary and warns; an accept fires a show
     * event for WorkSessionListPresenter and confirms; a cancel, with both flags false, does
     * nothing.
     */
    public void refresh() {
        if (rebaseNecessary) {
            eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newRebaseNecessary());
            Notification.show(Messages.message("workSession.publish.rebaseNecessary"));
        } else if (continuePublish) {
            eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(WorkSessionListPresenter.class, (Object) null));
            Notification.show(Messages.message("workSession.publish.confirmation"));
        }

    }

    @Override
    public void setHandler(ProcessHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean needDetails() {
        return true;
    }

    private void processAfterDecision() {
        // Resumes the publish only after an accept; with no handler set, refresh still runs and
        // shows the confirmation.
        if (continuePublish && handler != null) {
            log.info("continuing session publishing");
            handler.handleProcess(true);
        }
        refresh();
    }

    /**
     * Builds the window content for one decision and owns the buttons whose handlers end the wait;
     * it fills the infoLayout and footerLayout inherited by the outer window.
     */
    private class DecisionRunnable implements Runnable {

        private UI ui;

        private Collection<WorkSessionChangedElementDto> changedElements;

        private Collection<WorkSessionChangedElementDto> toRebaseElements;

        private Button acceptButton;

        private Button cancelButton;

        DecisionRunnable(UI ui, Collection<WorkSessionChangedElementDto> changedElements, Collection<WorkSessionChangedElementDto> toRebaseElements) {
            this.ui = ui;
            this.changedElements = changedElements;
            this.toRebaseElements = toRebaseElements;
        }

        @Override
        public void run() {
            // Resets both flags so that only a click on one of the buttons built below decides the
            // outcome.
            decision = false;
            continuePublish = false;
            // If any elements need a rebase, the only button offered is a close button that leads
            // to a rebase. Otherwise the changed elements are listed in a grid with accept and
            // cancel buttons.
            if (toRebaseElements.isEmpty()) {
                createEmptyRebaseELementsInfoLayout();
            } else {
                createRebaseElementsLayout();
            }
        }

        private void createRebaseElementsLayout() {
            setWidth(750, Sizeable.Unit.PIXELS);
            setHeight(200, Sizeable.Unit.PIXELS);
            infoLayout.addComponent(new Label(Messages.message("workSession.changesWindow.title")));
            infoLayout.addComponent(new Label(Messages.message("workSession.publish.toRebase")));
            createAcceptButton();
        }

        private void createEmptyRebaseELementsInfoLayout() {
            setWidth(750, Sizeable.Unit.PIXELS);
            setHeight(500, Sizeable.Unit.PIXELS);
            infoLayout.addComponent(new Label(Messages.message("workSession.changesWindow.title")));
            infoLayout.addComponent(createLayout(changedElements));
            acceptButton = PopupButtons.createAcceptButton(event -> acceptClicked());
            cancelButton = PopupButtons.createCancelButton(event -> cancelClicked());
            footerLayout.addComponent(acceptButton);
            footerLayout.setComponentAlignment(acceptButton, Alignment.MIDDLE_RIGHT);
            footerLayout.addComponent(cancelButton);
            footerLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
        }

        private void createAcceptButton() {
            // Despite the field name, this is a close button that records a rebase, not an
            // acceptance.
            acceptButton = PopupButtons.createCloseButton(event -> rebaseClicked());
            footerLayout.addComponent(acceptButton);
            footerLayout.setComponentAlignment(acceptButton, Alignment.MIDDLE_RIGHT);
        }

        private Component createLayout(Collection<WorkSessionChangedElementDto> changedElements) {
            Grid<WorkSessionChangedElementDto> grid = GuiChangedElementGridFactory.createGrid(changedElements);
            // Fixed grid height inside the 500-pixel window, leaving room for the title label and
            // the footer.
            grid.setHeight(300, Sizeable.Unit.PIXELS);
            return grid;
        }

        private void acceptClicked() {
            // decision is written after continuePublish, so the volatile write makes the waiting
            // thread see the new continuePublish value once it reads decision as true.
            UIRepaintUtil.repaint(() -> {
                hideInfoLayout();
                continuePublish = true;
                decision = true;

            }, ui);
        }

        private void rebaseClicked() {
            UIRepaintUtil.repaint(() -> {
                hideInfoLayout();
                rebaseNecessary = true;
                decision = true;
            }, ui);
        }

        /**
         * Shrinks the window to 600 by 170 pixels once the choice is made and the details are no
         * longer shown.
         */
        private void hideInfoLayout() {
            infoLayout.setVisible(false);
            setWidth(600, Sizeable.Unit.PIXELS);
            setHeight(170, Sizeable.Unit.PIXELS);
        }

        private void cancelClicked() {
            UIRepaintUtil.repaint(() -> {
                // Cancel keeps the window content but disables both buttons, so a second click
                // cannot change the outcome; continuePublish stays false from run().
                acceptButton.setEnabled(false);
                cancelButton.setEnabled(false);
                decision = true;

            }, ui);
        }
    }
}
