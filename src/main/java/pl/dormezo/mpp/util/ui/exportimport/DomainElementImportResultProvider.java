/*
 * Supplies the import-result grid for domain element imports as three columns: element code, a
 * success icon and fault text. ImportResultsDialog calls showDetails, which adds the interrupted
 * notice when needed and then builds the grid through the interface's default
 * createGridWithImportStatus. That default calls back into addColumns and addGridStyleAndPosition
 * here.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.Messages;

@SuppressWarnings("Duplicates")
public class DomainElementImportResultProvider implements ImportResultComponentsProvider {

    /**
     * Pixel height that ImportResultsDialog applies when it shows the grid rather than an
     * exception message.
     */
    private static final int IMPORT_RESULT_DIALOG_HEIGHT = 400;

    @Override
    public void showDetails(ImportStatus result, String codeGridCaption, VerticalLayout verticalLayout){
        createProcessInterruptedLabel(result, verticalLayout);
        createGridWithImportStatus(result, codeGridCaption, verticalLayout);
    }

    @Override
    public void addColumns(Grid<ImportStatus.FileImportStatus> grid, String codeGridCaption){
        // The code column grows to its content, up to 560 px. With the 50 px status column and the
        // fault column of at most 335 px, the three stay within 945 px, under the 1000 px dialog
        // width.
        grid.addColumn(ImportStatus.FileImportStatus::getCode)
            .setDescriptionGenerator(ImportStatus.FileImportStatus::getCode)
                .setCaption(Messages.message(codeGridCaption))
                .setMaximumWidth(560.0)
                .setId("code")
                .setMinimumWidthFromContent(true)
                .setResizable(false);
        grid.addComponentColumn(this::createSucceedColumn)
                .setStyleGenerator(ignore -> "status-center-cell")
                .setWidth(50.0)
                .setId("succeed")
                .setResizable(false);
        grid.addColumn(ImportStatus.FileImportStatus::getFaultInfo)
            .setDescriptionGenerator(ImportStatus.FileImportStatus::getFaultInfo)
                .setCaption(Messages.message("table.column.description"))
                .setMaximumWidth(335.0)
                .setId("faultInfo")
                .setMinimumWidthFromContent(false)
                .setResizable(false);
    }

    @Override
    public void addGridStyleAndPosition(Grid<ImportStatus.FileImportStatus> grid, VerticalLayout verticalLayout) {
        verticalLayout.addComponent(grid);
        // Ratio 1 gives the grid the spare height of the layout below the labels added before it.
        verticalLayout.setExpandRatio(grid, 1);
    }

    @Override
    public int getImportResultDialogHeight() {
        return IMPORT_RESULT_DIALOG_HEIGHT;
    }
}
