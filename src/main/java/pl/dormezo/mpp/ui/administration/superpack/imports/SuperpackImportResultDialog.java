/*
 * Dialog that summarizes a finished superpack import from a PackImportStatus. It shows the
 * uploaded file name, the total and executed step counts, an interruption message when the import
 * was stopped, and a grid with one row per step. Once the dialog closes it runs the caller's
 * ExtraAction.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import com.vaadin.data.ValueProvider;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.renderers.HtmlRenderer;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.superpack.imports.PackImportStatus;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

class SuperpackImportResultDialog extends InfoDialogBox {
    private static final long serialVersionUID = -3690051589925953015L;
    /**
     * Transient, so these values are left out when the serializable dialog is written with the
     * session.
     */
    private final transient PackImportStatus result;
    private final transient ExtraAction extraAction;

    SuperpackImportResultDialog(PackImportStatus packImportStatus, ExtraAction extraAction) {
        this.result = packImportStatus;
        this.extraAction = extraAction;
        buildStatisticInfo();
        final Grid<PackImportStatus.StepStatus> components = buildStatusGrid();
        getLayout().addComponent(components);
        // Only the grid gets an expand ratio, so it takes all the height the info labels leave
        // over.
        getLayout().setExpandRatio(components, 100);
        getLayout().setSizeFull();
        // extraAction must not be null. Closing by the button or by the window both run it through
        // the close listener.
        buttonClose.addClickListener(event -> close());
    }

    private void closeAndDoAction(ExtraAction extraAction) {
        close();
        extraAction.action();
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setCaption(Messages.message("superpack.dialog.result.title"));
        setWidth(900, Unit.PIXELS);
        setHeight(550, Unit.PIXELS);
        setDraggable(false);
        // The lambda reads the extraAction field when a close happens, not when it is registered,
        // so it runs the value assigned in the constructor.
        addCloseListener(event -> closeAndDoAction(extraAction));
    }

    private void buildStatisticInfo() {
        // These labels render HTML, so the file name and the system message are escaped before
        // they are inserted; the step counts are numbers and need no escaping.
        getLayout().addComponent(
                new Label(Messages.message("superpack.dialog.result.file", getPathToFile()), ContentMode.HTML));
        getLayout().addComponent(
                new Label(Messages.message("superpack.dialog.result.totalSteps", result.getHowManySteps()),
                        ContentMode.HTML));
        getLayout().addComponent(
                new Label(Messages.message("superpack.dialog.result.executedSteps", result.getHowManyExecuted()),
                        ContentMode.HTML));
        // The red error line is added only when one of the two interruption flags is set.
        if (result.isInterruptedBySystem() || result.isInterruptedByUser()) {
            final String msg = errorMessage();
            final Label label = new Label(msg, ContentMode.HTML);
            label.setStyleName("errorFont");
            getLayout().addComponent(label);
        }
    }

    private String getPathToFile() {
        // WorkDirUtils reduces the stored upload path to a file name, which is then HTML-escaped,
        // so a name like a<b>.xml shows literally instead of as markup.
        return StringEscapeUtils.escapeHtml4(WorkDirUtils.getFilenameFromFullPath(result.getUploadedFile()));
    }

    private String errorMessage() {
        return Messages.message("superpack.dialog.result.processInterrupted", getProperErrorMessage());
    }

    private String getProperErrorMessage() {
        // The user flag is checked first, so its wording wins when both flags are set; either
        // interruption text is followed by the escaped system message.
        if (result.isInterruptedByUser()) {
            return Messages.message("superpack.dialog.result.business.interruption") + ' ' + StringEscapeUtils.escapeHtml4(result.getSystemMessage());
        } else if (result.isInterruptedBySystem()) {
            return Messages.message("superpack.dialog.result.system.interruption") + ' ' + StringEscapeUtils.escapeHtml4(result.getSystemMessage());
        } else {
            return Messages.message("superpack.dialog.result.userInterruption");
        }
    }

    private Grid<PackImportStatus.StepStatus> buildStatusGrid() {
        final Grid<PackImportStatus.StepStatus> statusGrid = Grids.nestedHyperonGrid();
        statusGrid.setItems(result.getStatuses());
        // Selection is off, so the grid only displays the step statuses.
        statusGrid.setSelectionMode(Grid.SelectionMode.NONE);
        createGridColumns(statusGrid);
        statusGrid.setSizeFull();
        return statusGrid;
    }

    private void createGridColumns(Grid<PackImportStatus.StepStatus> statusGrid) {
        // The status column shows a yes button for a step that succeeded and a warning button
        // otherwise.
        statusGrid.addComponentColumn(this::getStatusButton)
                .setCaption(Messages.message("superpack.table.column.status"))
                .setWidth(80);
        statusGrid.addColumn((ValueProvider<PackImportStatus.StepStatus, String>) PackImportStatus.StepStatus::getStepName)
                .setCaption(Messages.message("superpack.table.column.step"));
        statusGrid.addColumn((ValueProvider<PackImportStatus.StepStatus, Integer>) PackImportStatus.StepStatus::getToProcess)
                .setCaption(Messages.message("superpack.table.column.toProcess"));
        statusGrid.addColumn((ValueProvider<PackImportStatus.StepStatus, Integer>) PackImportStatus.StepStatus::getProcessed)
                .setCaption(Messages.message("superpack.table.column.executed"));
        // Problems are rendered as HTML, so markup in getProblemsString is displayed as
        // formatting, unlike the escaped labels above.
        statusGrid.addColumn((ValueProvider<PackImportStatus.StepStatus, String>) PackImportStatus.StepStatus::getProblemsString,
                new HtmlRenderer())
                .setCaption(Messages.message("superpack.table.column.warnings"));
    }

    private Button getStatusButton(PackImportStatus.StepStatus stepStatus) {
        return stepStatus.isSucceed() ? GridButtons.createYesButton() : GridButtons.createWarningButton();
    }
}
