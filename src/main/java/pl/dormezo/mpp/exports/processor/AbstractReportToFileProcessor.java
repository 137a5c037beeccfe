/*
 * Base report processor that passes cancellation on to whichever of its Excel and XML exporters is
 * set, and reports an empty file name and no multi-progress by default.
 */
package pl.dormezo.mpp.exports.processor;

import pl.dormezo.mpp.exports.AbstractExcelExporter;
import pl.dormezo.mpp.exports.AbstractXMLExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;

public abstract class AbstractReportToFileProcessor implements ReportToFileProcessor {

    protected AbstractExcelExporter exporter;
    AbstractXMLExporter<?> xmlExporter;

    @Override
    public String getFileName() {
        return "";
    }

    @Override
    public void setCancelled() {
        // Each exporter is checked on its own, so both are cancelled when both are set and a null
        // one is skipped.
        if (exporter != null) {
            exporter.setCancelled();
        }
        if (xmlExporter != null) {
            xmlExporter.setCancel();
        }
    }

    @Override
    public boolean isMultiProgress() {
        return false;
    }
}
