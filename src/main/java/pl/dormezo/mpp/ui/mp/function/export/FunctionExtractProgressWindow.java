/*
 * Progress dialog that runs any ReportToFileProcessor it is given, such as the function extract,
 * and produces an XLSX file rather than a ZIP. The processor's file name serves as the resource
 * type name, and the progress and success texts use extract-specific message keys. The processor
 * is stored before super.init() so that initMassExporter finds it.
 */
package pl.dormezo.mpp.ui.mp.function.export;

import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

public class FunctionExtractProgressWindow extends AbstractExporterProgressWindow {

    private static final long serialVersionUID = -9126057052219034994L;

    private transient ReportToFileProcessor functionProcessor;

    public FunctionExtractProgressWindow(ReportToFileProcessor processor, String currentProfileCode) {
        super(Messages.message("parametrization.functions.extract.title"), false, true, currentProfileCode);
        this.functionProcessor = processor;
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        return functionProcessor.getFileName();
    }

    @Override
    protected MassExporter initMassExporter() {
        // XLSX is used here, while the function export window uses ZIP.
        MassExporter massExporter = new MassExporter(BasicExporter.FileType.XLSX);
        massExporter.addExcelToZipProcessor(functionProcessor);
        return massExporter;
    }

    @Override
    protected String getExportedFileMessage() {
        return "parametrization.functions.extract.progress";
    }

    @Override
    protected String getSuccessMessage() {
        return "parametrization.functions.extract.success";
    }
}
