/*
 * Progress dialog for parameter exports that chooses the output container from the processor it is
 * given. The constructor passes the processor's multi-progress flag to the base window, stores the
 * flag and the processor, and then runs the base init. initMassExporter builds a ZIP MassExporter
 * for multi-progress processors and an XLSX one otherwise, and hands it to Excel or CSV
 * processors. For a CSV processor the exporter it was handed is then replaced by a new TXT one,
 * which is returned.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * Window for exporting multiple or single parameters. Calls different datasources depending on window type: overall
 * or single mode.
 */
public class ParameterExporterProgressWindow extends AbstractExporterProgressWindow {
    private static final long serialVersionUID = -9126057052219034994L;
    private transient ReportToFileProcessor parametersProcessor;

    private boolean multiProgress;

    public ParameterExporterProgressWindow(ReportToFileProcessor processor, String currentProfileCode) {
        super(Messages.message("parametrization.parameters.export.title"), true, processor.isMultiProgress(), currentProfileCode);
        multiProgress = processor.isMultiProgress();
        this.parametersProcessor = processor;
        // Runs after both fields are set, because the overrides below read them.
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        if (multiProgress) {
            return "parameters";
        }
        // In single mode the resource is named after the processor's file name, which for a CSV
        // processor is the parameter code.
        return parametersProcessor.getFileName();
    }

    @Override
    protected MassExporter initMassExporter() {
        MassExporter massExporter;
        if (multiProgress) {
            massExporter = new MassExporter(BasicExporter.FileType.ZIP);
        } else {
            massExporter = new MassExporter(BasicExporter.FileType.XLSX);
        }
        // An Excel processor receives the same exporter that this method returns.
        if (parametersProcessor instanceof ExcelParameterToFileProcessor) {
            ((ExcelParameterToFileProcessor) parametersProcessor).setMassExporter(massExporter);
        }
        if (parametersProcessor instanceof CSVParameterToFileProcessor) {
            ((CSVParameterToFileProcessor) parametersProcessor).setMassExporter(massExporter);
            // The CSV processor keeps the exporter set on the line above, while this new TXT
            // exporter gets the processor registered and is returned.
            massExporter = new MassExporter(BasicExporter.FileType.TXT);
        }


        massExporter.addExcelToZipProcessor(parametersProcessor);
        return massExporter;
    }


}
