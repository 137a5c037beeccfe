/*
 * Upload dialog for importing functions. It holds the services given to its constructor and, in
 * initMassImporter, passes them with the uploaded file name to a new MassFunctionImporter. Every
 * call builds a fresh importer, so no importer state carries over from an earlier run.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class FunctionImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final long serialVersionUID = -6889608069493217005L;

    /**
     * Marked transient, so serialization leaves these collaborators out.
     */
    private final transient GuiStorage guiStorage;
    private final transient ImportResultHandler handler;
    private final transient RegionService regionService;
    private final transient FunctionImportFacade functionImportFacade;
    private final transient ImportTagUtils importTagUtils;

    public FunctionImporterProgressWindow(RegionService regionService, ImportResultHandler handler,
                                          FunctionImportFacade functionImportFacade, GuiStorage guiStorage,
                                          ImportTagUtils importTagUtils) {
        super(Messages.message("parametrization.functions.import.progressPopup.title"));
        this.regionService = regionService;
        this.handler = handler;
        this.functionImportFacade = functionImportFacade;
        this.guiStorage = guiStorage;
        this.importTagUtils = importTagUtils;
    }

    @Override
    protected MassImporter initMassImporter() {
        // uploadedFilename is read at call time, so it must already be set by the upload. The
        // importer receives the GuiStorage so it can read the current profile code itself.
        return new MassFunctionImporter(uploadedFilename, regionService, handler,
                functionImportFacade, guiStorage, importTagUtils);
    }

}
