/*
 * Progress dialog for the parameter extract. It always wraps the given processor in an XLSX
 * MassExporter and supplies message keys specific to the extract. Unlike
 * ParameterExporterProgressWindow, it passes the fixed flags false and true to the base window
 * instead of asking the processor.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * Window for exporting the extract of selected parameters to an excel file.
 */
public class ParameterExtractProgressWindow extends AbstractExporterProgressWindow {
    private static final long serialVersionUID = -9126057052219034994L;
    private transient ReportToFileProcessor parametersProcessor;

    public ParameterExtractProgressWindow(ReportToFileProcessor processor, String currentProfileCode) {
        super(Messages.message("parametrization.parameters.extract.title"), false, true, currentProfileCode);
        this.parametersProcessor = processor;
        // Runs after the processor is stored, since both overrides that build the exporter and its
        // name read it.
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        return parametersProcessor.getFileName();
    }

    @Override
    protected MassExporter initMassExporter() {
        // No setMassExporter call is made here, so the processor receives nothing from this
        // exporter.
        MassExporter massExporter = new MassExporter(BasicExporter.FileType.XLSX);
        massExporter.addExcelToZipProcessor(parametersProcessor);
        return massExporter;
    }

    @Override
    protected String getExportedFileMessage() {
        // Returns a message key, not the text itself.
        return "parametrization.parameters.extract.progress";
    }

    @Override
    protected String getSuccessMessage() {
        return "parametrization.parameters.extract.success";
    }
}
