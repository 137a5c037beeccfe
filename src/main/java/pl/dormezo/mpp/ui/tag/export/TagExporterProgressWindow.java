/*
 * Progress dialog that exports the given tags to an XLSX file through the shared exporter window.
 * The constructor assigns tagProcessor before calling super.init(), and initMassExporter relies on
 * that field being set when it adds the processor to the exporter.
 */
package pl.dormezo.mpp.ui.tag.export;

import java.util.List;

import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelTagToFileProcessor;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

public class TagExporterProgressWindow extends AbstractExporterProgressWindow {

    private static final long serialVersionUID = -9126057052219034994L;

    private transient ReportToFileProcessor tagProcessor;

    public TagExporterProgressWindow(List<TagDto> activeTags, String currentProfileCode) {
        super(Messages.message("parametrization.tags.exportProgressPopup"), false, true, currentProfileCode);
        this.tagProcessor = new ExcelTagToFileProcessor(activeTags);
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        return "tags";
    }

    @Override
    protected MassExporter initMassExporter() {
        // Each call builds a new exporter for the XLSX file type with the single tag processor
        // registered for the zip output.
        MassExporter exporter = new MassExporter(BasicExporter.FileType.XLSX);
        exporter.addExcelToZipProcessor(tagProcessor);
        return exporter;
    }
}
