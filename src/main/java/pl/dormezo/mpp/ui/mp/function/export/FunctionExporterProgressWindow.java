/*
 * Progress dialog that exports the selected functions into a ZIP through
 * ExcelFunctionToFileProcessor. When the export is done, any per-function errors the processor
 * recorded are listed under a label in the dialog's top content. The processor is assigned before
 * super.init(), so it is already set when initMassExporter reads it.
 */
package pl.dormezo.mpp.ui.mp.function.export;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.function.ExportErrorDetails;
import pl.dormezo.mpp.exports.processor.ExcelFunctionToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

public class FunctionExporterProgressWindow extends AbstractExporterProgressWindow {

    private static final long serialVersionUID = -9126057052219034994L;

    /**
     * Transient, so it is left out when the window is serialized.
     */
    private transient ExcelFunctionToFileProcessor functionProcessor;
    private Grid<ExportErrorDetails> grid;

    public FunctionExporterProgressWindow(List<Integer> parameterIDs, FunctionExporter presenter,
                                          String currentProfileCode) {
        super(Messages.message("parametrization.functions.export.progressWindow.title"), false, true,
                currentProfileCode);
        // The ids are passed straight to the processor together with the exporter presenter.
        functionProcessor = new ExcelFunctionToFileProcessor(parameterIDs, presenter);
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        return "functions";
    }

    @Override
    protected MassExporter initMassExporter() {
        MassExporter massExporter = new MassExporter(BasicExporter.FileType.ZIP);
        massExporter.addExcelToZipProcessor(functionProcessor);
        return massExporter;
    }

    @Override
    protected void actionAfterExport() {
        // CollectionUtils.isNotEmpty is false for both null and empty lists, so a clean export
        // leaves the dialog unchanged.
        List<ExportErrorDetails> errorList = functionProcessor.getErrorList();
        if (CollectionUtils.isNotEmpty(errorList)) {
            VerticalLayout layout = getTopContent();
            layout.setSpacing(false);

            // createGrid assigns the grid field, so it must run before the grid is added to the
            // layout below.
            createGrid(errorList);

            layout.addComponent(new Label(Messages.message("parametrization.functions.export.errorExportFunctions")));
            layout.addComponent(grid);
            layout.setComponentAlignment(grid, Alignment.TOP_CENTER);
        }
    }

    private void createGrid(List<ExportErrorDetails> errorList) {
        grid = Grids.nestedHyperonGrid();
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);

        grid.setItems(errorList);
        // The height matches the row count so every error shows without scrolling, for example 3
        // errors give a 3-row grid. A count of zero never gets here because the caller checks for
        // an empty list first.
        grid.setHeightByRows(errorList.size());

        // The first column shows the erroneous function's name and the second shows the error
        // text.
        grid.addColumn(details -> details.getErronousClassName())
                .setCaption(Messages.message("parametrization.inspection.type.function"));
        grid.addColumn(details -> details.getErrorDescription())
                .setCaption(Messages.message("common.error"));

    }

}
