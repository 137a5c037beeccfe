/*
 * Runs snapshot export and import. Export builds a working directory and writes a configuration
 * file. It creates an empty zip, then runs one export job per element at the same time. Each
 * finished job's output is folded into the zip while holding a lock on the shared JobStopper.
 * Import opens the zip as a file system and builds one import job per root element whose directory
 * is present. It runs the solver's priority groups one after another, with the jobs in each group
 * in parallel. Both methods block the calling thread and return already-completed futures.
 */
package pl.dormezo.mpp.snapshot;

import static pl.dormezo.mpp.utils.Messages.message;
import static java.nio.file.Files.createDirectories;
import static java.nio.file.Files.exists;
import static pl.dormezo.mpp.snapshot.export.SnapshotExportResult.failedExport;
import static pl.dormezo.mpp.snapshot.export.SnapshotExportResult.successfulExport;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.profiler.jdbc.JdbcProfiler;
import io.oblevik.runtime.profiler.jdbc.QueryStat;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.exports.ForbiddenExportValuePrefixException;
import pl.dormezo.mpp.exports.domain.type.ForbiddenDomainTypeCodeException;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.exp.SnapshotExportConfigurationCreator;
import pl.dormezo.mpp.snapshot.job.exp.SnapshotExportJobFactory;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.ImportJobExecutionSolver;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotImportJobFactory;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotPriorityJobHolder;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.utils.ExecutorUtil;
import pl.dormezo.mpp.utils.FileName;

@Service
public class HyperonSnapshot {

    private static final Logger log = LoggerFactory.getLogger(HyperonSnapshot.class);

    /**
     * Base of the generated zip file name; a time part and the zip extension are appended in
     * buildSnapshotFileName.
     */
    private static final String SNAPSHOT_TMP_DIRECTORY = "snapshot";
    private static final String ZIP_EXT = "zip";
    private static final String EXPORT_ERROR_MSG = "snapshot.window.export.error.unexpected.message";

    /**
     * Number of queries passed to the JDBC profiler diff written after each finished import.
     */
    private static final int TOP_SQL_QUERIES_FOR_REPORT = 10;

    private final SnapshotExportJobFactory exportJobFactory;
    private final SnapshotImportJobFactory importJobFactory;
    private final SnapshotExportConfigurationCreator exportConfigurationCreator;

    /**
     * Returns a failed result with the generic message for an empty element list, a directory
     * error, any job failure, or a stopped stopper; otherwise returns a success result that
     * carries the zip path.
     */
    CompletableFuture<SnapshotExportResult> exportSnapshot(SnapshotConfiguration configuration,
            SecurityContext securityContext, String currentProfileCode, JobStopper jobStopper) {
        log.info("starting snapshot export for configuration:{}", configuration);
        final StopWatch watch = new StopWatch();
        watch.start();
        final Collection<SnapshotElement> elements = configuration.getElements();
        // Besides rejecting an empty export, this check keeps newFixedThreadPool from being called
        // with zero threads, which throws IllegalArgumentException.
        if (elements.isEmpty()) {
            return CompletableFuture.completedFuture(failedExport(message(EXPORT_ERROR_MSG)));
        }
        Path snapshotDirectory;
        try {
            // createDirectories does not fail when the directory already exists, so a reused
            // working path is accepted.
            snapshotDirectory = createDirectories(configuration.getWorkingDirectoryPath());
        } catch (IOException e) {
            log.error("could not create snapshot folder in tmp dir, aborting exportSnapshot", e);
            return CompletableFuture.completedFuture(failedExport(message(EXPORT_ERROR_MSG)));
        }
        // The creator may return null, in which case no configuration file is added to the zip.
        final Path configurationPath = exportConfigurationCreator
                .createConfigurationFileFor(snapshotDirectory, configuration);
        final Path snapshotZipPath = snapshotDirectory.resolve(buildSnapshotFileName());
        log.debug("using configuration path:{}, snapshot zip path:{}", configurationPath, snapshotZipPath);
        // One thread per element, so every export job can run at the same time.
        final ExecutorService executorService = Executors.newFixedThreadPool(elements.size());
        try {
            // The zip has to exist before any createOrUpdate call; opening and closing a zip file
            // system is how it gets created here.
            createZipFile(snapshotZipPath);
            if (configurationPath != null) {
                ZipUtils.createOrUpdate(snapshotZipPath, configurationPath);
            }
            // Each element's job runs on the pool, and its returned root path is then merged into
            // the zip on the same pool. join waits for all of them. A job failure surfaces here as
            // a CompletionException, whose cause is inspected in getFailedExportResult.
            CompletableFuture.allOf(
                    elements.stream()
                            .map(element -> CompletableFuture.supplyAsync(() ->
                                            exportJobFactory.getExportJob(element, configuration.getConfiguration(element),
                                                    snapshotDirectory, securityContext, currentProfileCode, jobStopper).call(), executorService)
                                    .thenAcceptAsync(
                                            finishedExportRootPath -> processTaskResult(snapshotZipPath, finishedExportRootPath, jobStopper),
                                            executorService)
                            ).toArray(CompletableFuture[]::new))
                    .join();
        } catch (Exception exc) {
            log.error(exc.getMessage(), exc);
            // The shared stopper is stopped so the other jobs and the merge step in
            // processTaskResult can see that the export has ended.
            jobStopper.stop();
            return getFailedExportResult(exc);
        } finally {
            ExecutorUtil.shutDown(executorService);
        }
        watch.stop();
        // A stop request wins even if every job finished, so the zip already written is reported
        // as a failed export.
        if (jobStopper.isStopped()) {
            log.info("snapshot export was stopped, time:{}", watch.getTotalTimeSeconds());
            return CompletableFuture.completedFuture(failedExport(message(EXPORT_ERROR_MSG)));
        } else {
            log.info("snapshot export ended, time:{}", watch.getTotalTimeSeconds());
        }
        // The stopper is also stopped on success, so every path that gets past the pool ends with
        // it stopped.
        jobStopper.stop();
        return CompletableFuture
                .completedFuture(successfulExport(message("snapshot.window.export.ok.message"), snapshotZipPath));
    }

    /**
     * Only a cause of one of the two forbidden-value exceptions passes its own message to the
     * user. Any other failure, including an exception with no cause such as a direct IOException
     * from createZipFile, gets the generic message.
     */
    private CompletableFuture<SnapshotExportResult> getFailedExportResult(Exception exc) {
        Throwable cause = exc.getCause();
        if (cause instanceof ForbiddenExportValuePrefixException || cause instanceof ForbiddenDomainTypeCodeException) {
            return CompletableFuture.completedFuture(failedExport(cause.getMessage()));
        }
        return CompletableFuture.completedFuture(failedExport(message(EXPORT_ERROR_MSG)));
    }

    /**
     * Locking on the shared stopper lets only one thread write the zip at a time. It also means
     * the working check and the write happen together. A null path or a stopper that is no longer
     * working skips the merge.
     */
    private void processTaskResult(Path snapshotZipPath, Path finishedExportRootPath, JobStopper jobStopper) {
        synchronized (jobStopper) {
            if (finishedExportRootPath != null && jobStopper.isWorking()) {
                updateZipWithFinishedExport(snapshotZipPath, finishedExportRootPath);
            }
        }
    }

    /**
     * The IOException is rethrown unchecked because the merge runs inside a lambda, and it then
     * fails that element's future so join reports it.
     */
    private void updateZipWithFinishedExport(Path snapshotZipPath, Path finishedExportRootPath) {
        try {
            ZipUtils.createOrUpdate(snapshotZipPath, finishedExportRootPath);
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    private String buildSnapshotFileName() {
        return FileName.name(SNAPSHOT_TMP_DIRECTORY).time().ext(ZIP_EXT).get();
    }

    private void createZipFile(Path snapshotZipPath) throws IOException {
        ZipUtils.createZipFileSystem(snapshotZipPath).close();
    }

    /**
     * The whole import runs synchronously before the completed future is returned; the zip file
     * system stays open while jobs read from paths inside it.
     */
    CompletableFuture<SnapshotImportResult> importSnapshot(ImportConfiguration importConfiguration,
            SecurityContext securityContext, String currentProfileCode) {
        log.info("starting snapshot import, configuration:{}", importConfiguration);
        StopWatch watch = new StopWatch();
        watch.start();
        // Profiler stats are captured before any job runs so logJdbcReport can print only what
        // this import added.
        final Map<Integer, QueryStat> jdbcStats = JdbcProfiler.getSingleton().getCurrentStats();
        try (FileSystem zipFileSystem = ZipUtils.getZipFileSystem(importConfiguration.getSnapshotZipFilePath())) {
            Map<SnapshotElement, ImportJob> stashedJobs = createJobsBasedOnZipContent(zipFileSystem, importConfiguration,
                    securityContext, currentProfileCode);
            ImportJobExecutionSolver jobExecutionSolver = getJobSolver(stashedJobs);
            CompletableFuture<SnapshotImportResult> result = CompletableFuture
                    .completedFuture(invokeJobs(jobExecutionSolver, importConfiguration));
            watch.stop();
            log.info("snapshot import finished, time: {}", watch.getTotalTimeSeconds());
            logJdbcReport(jdbcStats);
            return result;
        } catch (IOException e) {
            log.error("", e);
            return CompletableFuture.completedFuture(new SnapshotImportResult().withErrorMessage(e.getMessage()));
        }
    }

    private ImportJobExecutionSolver getJobSolver(Map<SnapshotElement, ImportJob> stashedJobs) {
        final ImportJobExecutionSolver jobExecutionSolver = new ImportJobExecutionSolver();
        stashedJobs.forEach(jobExecutionSolver::addJob);
        return jobExecutionSolver;
    }

    private Map<SnapshotElement, ImportJob> createJobsBasedOnZipContent(FileSystem zipFileSystem,
            ImportConfiguration importConfiguration, SecurityContext securityContext, String currentProfileCode) {
        // EnumMap iterates in enum declaration order, which fixes the order in which jobs are
        // handed to the solver.
        Map<SnapshotElement, ImportJob> jobs = new EnumMap<>(SnapshotElement.class);
        for (SnapshotElement element : SnapshotElement.getImportRootElements()) {
            Path rootJobDirectoryPath = zipFileSystem.getPath(element.getRootDirectory().toString());
            // Root elements with no directory in the zip get no job and no listener start event.
            if (exists(rootJobDirectoryPath)) {
                addImportJob(importConfiguration, securityContext, currentProfileCode, jobs, element,
                        rootJobDirectoryPath);
            }
        }
        return jobs;
    }

    private void addImportJob(ImportConfiguration importConfiguration, SecurityContext securityContext,
            String currentProfileCode, Map<SnapshotElement, ImportJob> jobs, SnapshotElement element,
            Path rootJobDirectoryPath) {
        log.debug("adding import job for element:{}", element);
        // The listener's start event fires when the job is created, before anything runs.
        importConfiguration.findProgressListener().ifPresent(l -> l.onStartElementImport(element));
        jobs.put(element, importJobFactory.getImportJob(element,
                importConfiguration.getConfiguration(element),
                rootJobDirectoryPath,
                securityContext,
                currentProfileCode));
    }

    private SnapshotImportResult invokeJobs(
            ImportJobExecutionSolver jobExecutionSolver,
            ImportConfiguration importConfiguration) {
        // Zero jobs gives a WARNING result instead of calling newFixedThreadPool with zero
        // threads, which would throw.
        if (jobExecutionSolver.getMaxJobsCount() == 0) {
            log.debug("0 jobs passed to execute import, returning empty result");
            return createEmptyImportResult();
        }
        return submitJobsForExecution(jobExecutionSolver, importConfiguration);
    }

    private SnapshotImportResult createEmptyImportResult() {
        SnapshotImportResult importResult = new SnapshotImportResult();
        importResult.setImportStatus(GeneralImportStatus.WARNING);
        importResult.setMessage(Messages.message("snapshot.import.nothingToImport", "Snapshot"));
        return importResult;
    }

    private SnapshotImportResult submitJobsForExecution(ImportJobExecutionSolver jobExecutionSolver,
            ImportConfiguration importConfiguration) {
        SnapshotImportResult importResult = new SnapshotImportResult();
        ExecutorService executorService = null;
        try {
            // The pool is sized to the largest group, so every job in any group can run at the
            // same time.
            executorService = Executors.newFixedThreadPool(jobExecutionSolver.getMaxJobsCount());
            for (SnapshotPriorityJobHolder jobHolder : jobExecutionSolver.getJobs()) {
                // invokeAll blocks until every job in the group has finished, so the next priority
                // group starts only after the previous one is fully done.
                List<Future<ImportJobResult<? extends ImportResult>>> futureJobResults = executorService
                        .invokeAll(jobHolder.getJobs());
                for (Future<ImportJobResult<? extends ImportResult>> futureJobResult : futureJobResults) {
                    utilizeJobResult(importConfiguration, importResult, futureJobResult);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            importResult = importResult.withErrorMessage(e.getMessage());
            return importResult;
        } finally {
            ExecutorUtil.shutDown(executorService);
        }
        return importResult;
    }

    private void utilizeJobResult(ImportConfiguration importConfiguration, SnapshotImportResult importResult,
            Future<ImportJobResult<? extends ImportResult>> futureJobResult) throws InterruptedException, ExecutionException {
        // get rethrows a job's own exception wrapped in an ExecutionException, which stops
        // submitJobsForExecution.
        ImportJobResult<? extends ImportResult> jobResult = futureJobResult.get();
        importResult.addResult(jobResult);
        // Finish events fire in result order after the job's result has been recorded.
        importConfiguration.findProgressListener().ifPresent(l -> l.onFinishElementImport(jobResult.getElement()));
    }

    private void logJdbcReport(final Map<Integer, QueryStat> beforeState) {
        // A RuntimeException from the profiler is only logged, so reporting cannot replace a
        // finished import result.
        try {
            log.info("jdbc diff report:");
            JdbcProfiler.getSingleton().printDiff(log, beforeState, TOP_SQL_QUERIES_FOR_REPORT);
        } catch (RuntimeException e) {
            log.error("failed to log jdbc report", e);
        }
    }

    public HyperonSnapshot(SnapshotExportJobFactory exportJobFactory, SnapshotImportJobFactory importJobFactory,
            SnapshotExportConfigurationCreator exportConfigurationCreator) {
        this.exportJobFactory = exportJobFactory;
        this.importJobFactory = importJobFactory;
        this.exportConfigurationCreator = exportConfigurationCreator;
    }
}
