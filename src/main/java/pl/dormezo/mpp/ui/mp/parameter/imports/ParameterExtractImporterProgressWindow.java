/*
 * Runs an "extract" import of parameters in a progress window and reports which step the importer
 * is on. initMassImporter creates an ExtractParameterImporter from the uploaded file name, profile
 * code, filter, parameter manager, service and result handler. It keeps that importer in a field
 * so detailedMessage can later show its current step name. The step counter, the detail line and
 * the import button label are all replaced with extract-specific messages. detailedMessage depends
 * on initMassImporter having run first, since the importer field is null before that.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class ParameterExtractImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final Logger log = LoggerFactory.getLogger(ParameterExtractImporterProgressWindow.class);
    private static final long serialVersionUID = 7465187946947353384L;
    private transient ImportResultHandler handler;
    private transient ParamFilter filter;
    private transient ParameterManager parameterManager;
    private transient MpService mpService;
    /**
     * Set by initMassImporter and read by detailedMessage; it remains null until the import has
     * been initialised.
     */
    private transient AbstractExtractImporter abstractExtractImporter;
    private transient String profileCode;

    public ParameterExtractImporterProgressWindow(ParamFilter filter, String profileCode, ParameterManager parameterManage, MpService mpService, ImportResultHandler handler) {
        super(Messages.message("parametrization.common.filters.extract.import.title"));
        this.profileCode = profileCode;
        this.handler = handler;
        this.filter = filter;
        this.parameterManager = parameterManage;
        this.mpService = mpService;
    }

    @Override
    protected MassImporter initMassImporter() {
        log.info("extract import");
        // Kept in a field as well as returned, so that detailedMessage can query getStepName while
        // the import runs.
        abstractExtractImporter = new ExtractParameterImporter(uploadedFilename, profileCode, filter, parameterManager, mpService, handler);
        return abstractExtractImporter;
    }

    @Override
    protected void currentFileMessage(int howMany, int totalFiles) {
        // Formats the counters as "step howMany of totalFiles" using the extract message instead
        // of the base file counter, e.g. 2 and 5 become step 2 of 5.
        currentFile.setValue(Messages.message("parametrization.common.filters.extract.result.currentStep", howMany, totalFiles));
    }

    @Override
    protected void detailedMessage() {
        // Combines the current file name with the importer's current step name, so the importer
        // must already exist.
        detailData.setValue(Messages.message("parametrization.common.filters.extract.result.currentStep.name", currentFileName, abstractExtractImporter.getStepName()));
    }

    @Override
    protected String buttonImportMessage() {
        return Messages.message("parametrization.common.filters.extract.button");
    }
}
