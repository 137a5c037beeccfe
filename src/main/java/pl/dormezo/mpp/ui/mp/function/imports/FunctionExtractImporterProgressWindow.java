/*
 * Upload dialog that compares an uploaded extract with the functions matching a filter. It keeps
 * the filter, profile, service and handler it was given. initMassImporter combines them with the
 * base class's uploadedFilename to build an ExtractFunctionImporter. The importer is kept in a
 * field because detailedMessage reads its step name, so initMassImporter must run before
 * detailedMessage.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.imports.AbstractExtractImporter;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class FunctionExtractImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final Logger log = LoggerFactory.getLogger(FunctionExtractImporterProgressWindow.class);

    private static final long serialVersionUID = 7465187946947353384L;

    private final String profileCode;
    /**
     * These transient fields are left out of serialization, unlike profileCode.
     */
    private transient ImportResultHandler handler;
    private transient FunctionFilter filter;
    private transient MpService mpService;

    /**
     * Null until initMassImporter runs, and replaced by a new importer on each call.
     */
    private transient AbstractExtractImporter abstractExtractImporter;

    public FunctionExtractImporterProgressWindow(FunctionFilter filter, String profileCode,
                                                 MpService mpService, ImportResultHandler handler) {
        super(Messages.message("parametrization.common.filters.extract.import.title"));

        this.handler = handler;
        this.profileCode = profileCode;
        this.filter = filter;
        this.mpService = mpService;
    }

    @Override
    protected MassImporter initMassImporter() {
        log.info("extract import");
        // The file name is read when this call is made, so the upload must have set
        // uploadedFilename first.
        abstractExtractImporter = new ExtractFunctionImporter(uploadedFilename, filter, profileCode, mpService,
                handler);
        return abstractExtractImporter;
    }

    @Override
    protected void currentFileMessage(int howMany, int totalFiles) {
        // howMany is the current position and totalFiles is the total, both formatted into the
        // step message.
        currentFile.setValue(Messages.message("parametrization.common.filters.extract.result.currentStep", howMany,
                totalFiles));
    }

    @Override
    protected void detailedMessage() {
        // Combines the base class's current file name with the step name that the importer last
        // set.
        detailData.setValue(Messages
                .message("parametrization.common.filters.extract.result.currentStep.name", currentFileName,
                        abstractExtractImporter.getStepName()));
    }

    @Override
    protected String buttonImportMessage() {
        return Messages.message("parametrization.common.filters.extract.button");
    }

}
