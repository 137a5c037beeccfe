/*
 * Supplies the import-result grid for whole importer runs: a captioned status icon column and a
 * wide fault-description column, with no code column. It plugs into the same template as the
 * element provider: showDetails adds the interrupted notice, then the interface default builds the
 * grid and calls back into addColumns and addGridStyleAndPosition.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.Messages;

public class DomainImporterResultProvider implements ImportResultComponentsProvider {

    private static final int IMPORT_RESULT_DIALOG_HEIGHT = 400;

    @Override
    public void showDetails(ImportStatus result, String codeGridCaption, VerticalLayout verticalLayout){
        createProcessInterruptedLabel(result, verticalLayout);
        createGridWithImportStatus(result, codeGridCaption, verticalLayout);
    }

    @Override
    public void addColumns(Grid<ImportStatus.FileImportStatus> grid, String codeGridCaption){
        grid.addComponentColumn(this::createSucceedColumn)
                .setCaption(Messages.message("table.column.status"))
                .setStyleGenerator(ignore -> "status-center-cell")
                .setWidth(72.0)
                .setId("succeed")
                .setResizable(false);
        // The fixed widths, 72 + 860 = 932 px, keep both columns inside the 1000 px dialog.
        grid.addColumn(ImportStatus.FileImportStatus::getFaultInfo)
            .setDescriptionGenerator(ImportStatus.FileImportStatus::getFaultInfo)
                .setCaption(Messages.message("table.column.description"))
                .setWidth(860.0)
                .setId("faultInfo")
                .setResizable(false);
    }

    @Override
    public void addGridStyleAndPosition(Grid<ImportStatus.FileImportStatus> grid, VerticalLayout verticalLayout) {
        // Unlike the element provider, this grid gets the import-result style before it is
        // attached.
        grid.addStyleName("import-result");
        verticalLayout.addComponent(grid);
        verticalLayout.setExpandRatio(grid, 1);
    }

    @Override
    public int getImportResultDialogHeight() {
        return IMPORT_RESULT_DIALOG_HEIGHT;
    }
}
