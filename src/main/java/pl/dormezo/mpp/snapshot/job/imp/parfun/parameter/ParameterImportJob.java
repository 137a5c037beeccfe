/*
 * Runs the parameter step of a snapshot import. It builds a ParamElementImporter from the
 * parameter service, every dictionary, and the thread pool. It wraps that in a generic
 * ParFunImporter bound to the job directory and profile. It then returns one ParameterJobResult.
 * Any exception is turned into an error message on that result instead of being thrown.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.service.DictionaryService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunImporter;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;
import pl.dormezo.mpp.threadpool.OblevikThreadPool;

public class ParameterImportJob extends ImportJob {

    private final SnapshotImportParamService paramService;
    private final String currentProfileCode;
    private final DictionaryService dictionaryService;
    private final OblevikThreadPool oblevikThreadPool;

    public ParameterImportJob(SnapshotImportParamService paramService, Path rootJobDirectoryPath,
            SecurityContext securityContext, String currentProfileCode, DictionaryService dictionaryService,
            OblevikThreadPool oblevikThreadPool) {
        super(rootJobDirectoryPath, securityContext);
        this.paramService = paramService;
        this.currentProfileCode = currentProfileCode;
        this.dictionaryService = dictionaryService;
        this.oblevikThreadPool = oblevikThreadPool;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.PARAM;
    }

    @Override
    public ParameterJobResult importElements() {
        // The full dictionary list is fetched once for each run and handed to the element
        // importer, so every parameter in this job is checked against the same snapshot of
        // dictionaries.
        ParamElementImporter elementImporter = new ParamElementImporter(paramService, dictionaryService.findAllDictionaries(), oblevikThreadPool);
        ParFunImporter<ParameterImportResult> importer = new ParFunImporter<>(elementImporter, currentProfileCode, rootJobDirectoryPath, dictionaryService);
        ParameterJobResult parameterJobResult = new ParameterJobResult();
        try {
            log.debug("Parameter import job started");
            // Results are read only after importElements returns normally. If it throws, any
            // results it had collected are not copied, and the job result carries just the error
            // message.
            importer.importElements();
            parameterJobResult.addImportResults(importer.getImportResults());
            log.debug("Parameter import job ended with result: {}", parameterJobResult);
        } catch (Exception e) {
            parameterJobResult.setError(e.getMessage());
            log.error(e.getMessage(), e);
        }

        return parameterJobResult;
    }
}
