/*
 * Runs the function part of a snapshot import as one job. importElements wires a
 * FunctionFileReader and the SnapshotImportFunctionService into a FunctionElementImporter, hands
 * it to a ParFunImporter rooted at the job directory, and copies the per-function results into a
 * FunctionJobResult. Any exception escaping the traversal replaces the outcome with a single ERROR
 * result carrying a zip-structure message.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import pl.dormezo.mpp.utils.Messages;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunImporter;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

/**
 * Job importing functions from filesystem.
 */
public class FunctionImportJob extends ImportJob {

    private final SnapshotImportFunctionService functionService;

    /**
     * Passed through ParFunImporter to every save as the current profile code.
     */
    private final String currentProfileCode;

    public FunctionImportJob(SnapshotImportFunctionService functionService, Path rootJobDirectoryPath,
                             SecurityContext securityContext, String currentProfileCode) {
        super(rootJobDirectoryPath, securityContext);
        this.functionService = functionService;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.FUNCTION;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        // A new reader and element importer are built on each call, so nothing carries over
        // between runs.
        FunctionElementImporter elementImporter = new FunctionElementImporter(new FunctionFileReader(), functionService);
        ParFunImporter<FunctionImportResult> importer = new ParFunImporter<>(elementImporter, currentProfileCode, rootJobDirectoryPath);

        FunctionJobResult jobResult = new FunctionJobResult();

        try {
            importer.importElements();
            jobResult.addImportResults(importer.getImportResults());

            return jobResult;
        } catch (Exception e) {
            return new FunctionJobResult(GeneralImportStatus.ERROR,
                    Messages.message("parametrization.functions.import.zipStructureError", e));
        }
    }
}
