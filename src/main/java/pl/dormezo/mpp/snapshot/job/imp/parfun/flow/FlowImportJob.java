/*
 * Runs the FLOW part of a snapshot import. Each importElements call builds a FlowElementImporter
 * from a new FlowFileReader and the injected service, then lets ParFunImporter walk the job's root
 * directory with it. The collected results are copied into a FlowJobResult. Any exception during
 * the walk or the collection replaces the whole outcome with one ERROR result.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.flow;

import pl.dormezo.mpp.utils.Messages;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunImporter;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import pl.dormezo.mpp.snapshot.job.imp.result.FlowJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

/**
 * The job for the FLOW snapshot element; it wires a FlowElementImporter into the shared
 * ParFunImporter under the job's root directory.
 */
public class FlowImportJob extends ImportJob {

    private final SnapshotImportFunctionService importService;
    /**
     * Passed to ParFunImporter on each run and never changed after construction.
     */
    private final String currentProfileCode;

    public FlowImportJob(SnapshotImportFunctionService importService,
                         Path rootJobDirectoryPath, SecurityContext securityContext, String currentProfileCode) {
        super(rootJobDirectoryPath, securityContext);
        this.importService = importService;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.FLOW;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        // A new ParFunImporter is built on every call, so results gathered in one run never show
        // up in another.
        FlowElementImporter elementImporter = new FlowElementImporter(
                new FlowFileReader(), importService);
        ParFunImporter<FunctionImportResult> importer =
                new ParFunImporter<>(elementImporter, currentProfileCode, rootJobDirectoryPath);
        FlowJobResult jobResult = new FlowJobResult();
        try {
            importer.importElements();
            // Results are collected only after the whole walk finishes.
            jobResult.addImportResults(importer.getImportResults());
        } catch (Exception e) {
            // Any results the importer had already gathered are dropped. Only the ERROR status and
            // the zip structure message, which receives the exception as an argument, are
            // returned.
            return new FlowJobResult(GeneralImportStatus.ERROR,
                    Messages.message("parametrization.functions.import.zipStructureError", e));
        }
        return jobResult;
    }

}
