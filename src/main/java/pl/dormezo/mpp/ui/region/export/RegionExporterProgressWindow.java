/*
 * Progress window that exports regions to an XLSX file. The mass exporter sends the Excel output
 * through the report processor passed in at construction.
 */
package pl.dormezo.mpp.ui.region.export;

import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

public class RegionExporterProgressWindow extends AbstractExporterProgressWindow {
    private static final long serialVersionUID = 5170544515376527155L;
    private transient ReportToFileProcessor processor;

    public RegionExporterProgressWindow(ReportToFileProcessor processor, String currentProfileCode) {
        super(Messages.message("region.export.title"), false, true, currentProfileCode);

        // The processor is assigned before init() runs, because initMassExporter reads this field.
        this.processor = processor;
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        return "regions";
    }

    @Override
    protected MassExporter initMassExporter() {
        // Each call builds a new exporter fixed to XLSX and attaches the stored processor to it.
        MassExporter exporter = new MassExporter(BasicExporter.FileType.XLSX);
        exporter.addExcelToZipProcessor(processor);
        return exporter;
    }
}
