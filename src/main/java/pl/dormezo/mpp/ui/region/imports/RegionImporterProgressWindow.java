/*
 * Progress window for importing regions from an uploaded file. It keeps the import service and the
 * result handler it is given. When asked for an importer, it builds a MassRegionImporter using the
 * name of the uploaded file, a new Excel reader and that handler. The import service then does the
 * work, and results go through the handler.
 */
package pl.dormezo.mpp.ui.region.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.region.MassRegionImportService;
import pl.dormezo.mpp.imports.region.MassRegionImporter;
import pl.dormezo.mpp.imports.region.RegionExcelReader;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class RegionImporterProgressWindow extends AbstractFileImporterProgressWindow {
    private static final Logger log = LoggerFactory.getLogger(RegionImporterProgressWindow.class);
    private static final long serialVersionUID = -6242721974257652668L;

    private transient ImportResultHandler handler;
    private transient MassRegionImportService massRegionImportService;

    public RegionImporterProgressWindow(MassRegionImportService massRegionImportService, ImportResultHandler handler) {
        super(Messages.message("region.import.progressPopup.title"));
        this.handler = handler;
        this.massRegionImportService = massRegionImportService;
    }

    @Override
    protected MassImporter initMassImporter() {
        // uploadedFilename is inherited and holds the name of the uploaded file. A new reader,
        // configuration and importer are built on every call.
        MassRegionImporter.Configuration importerConfiguration = MassRegionImporter.Configuration.createOverrideConfiguration(uploadedFilename,
                new RegionExcelReader(), handler);
        return new MassRegionImporter(importerConfiguration, massRegionImportService);
    }
}
