/*
 * Spring service implementing SnapshotFacade, with both operations marked @Async. Export is passed
 * straight to HyperonSnapshot. Import first adds per-element configuration read from the zip to
 * the request. It then installs the given security context on the running thread and runs the
 * import. After that it post-processes the result and, when autocommit is on and the result allows
 * it, publishes the current work session. Finally it stores an import history entry and removes
 * the security context in every case.
 */
package pl.dormezo.mpp.snapshot;

import static java.lang.Boolean.FALSE;

import pl.dormezo.mpp.utils.Messages;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.history.ImportHistoryService;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.PostImportProcessor;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotConfigurationProvider;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

@Service
public class HyperonSnapshotFacadeImpl implements SnapshotFacade {

    private static final Logger log = LoggerFactory.getLogger(HyperonSnapshotFacadeImpl.class);

    private final HyperonSnapshot hyperonSnapshot;
    private final WorkSessionService workSessionService;
    private final MppFacade mppFacade;
    private final SnapshotUnpublishedChangesEnricher publicationEnricher;
    private final SnapshotConfigurationProvider snapshotConfigurationProvider;
    private final PostImportProcessor postImportProcessor;
    private final ImportHistoryService importHistoryService;

    @Override
    @Async
    public CompletableFuture<SnapshotExportResult> exportSnapshot(SnapshotConfiguration configuration,
            SecurityContext securityContext, String currentProfileCode, JobStopper jobStopper) {
        return hyperonSnapshot.exportSnapshot(configuration, securityContext, currentProfileCode, jobStopper);
    }

    @Override
    @Async
    public CompletableFuture<SnapshotImportResult> importSnapshot(ImportConfiguration configuration,
            SecurityContext securityContext, String currentProfileCode, String fullPath) {
        // This has to run before the import, because HyperonSnapshot reads each element's
        // configuration from this object when building jobs.
        addElementConfigurationToConfiguration(configuration);
        // The passed context is set on the thread doing the work and removed in the finally block,
        // whatever the outcome.
        SecurityHelper.setSecurityContext(securityContext);
        CompletableFuture<SnapshotImportResult> snapshotImportResultCompletableFuture = hyperonSnapshot
                .importSnapshot(configuration, securityContext, currentProfileCode);
        try {
            SnapshotImportResult snapshotImportResult = processImport(configuration,
                    snapshotImportResultCompletableFuture, currentProfileCode);
            // History is saved only when processing completes; the exception paths below skip it.
            saveImport(configuration, fullPath, snapshotImportResult.getMessage(), snapshotImportResult);
            return CompletableFuture.completedFuture(snapshotImportResult);
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            // Restores the interrupt flag that get cleared when it threw.
            Thread.currentThread().interrupt();
        } finally {
            SecurityHelper.resetSecurityContext();
        }
        // Both exception paths end here with an empty result carrying no message or status set by
        // this method.
        return CompletableFuture.completedFuture(new SnapshotImportResult());
    }

    private void saveImport(ImportConfiguration configuration, String fullPath, String message,
            SnapshotImportResult result) {
        importHistoryService.prepareAndSave(configuration.isAutocommitEnabled(), fullPath, message, result);
    }

    private void addElementConfigurationToConfiguration(ImportConfiguration targetConfiguration) {
        // Per-element configuration comes from the zip itself, and is shaped by the
        // consider-config-file flag and the overwrite setting on the request.
        Map<SnapshotElement, ElementConfiguration> configurationForElements =
                snapshotConfigurationProvider.buildConfigurationForElementsFrom(
                        targetConfiguration.getSnapshotZipFilePath(), targetConfiguration.isConsiderConfigFile(),
                        targetConfiguration.getConfigOverwritten());
        // Each element's configuration is stored on the request through withConfiguration.
        configurationForElements.forEach(targetConfiguration::withConfiguration);
    }

    private SnapshotImportResult processImport(
            ImportConfiguration configuration,
            CompletableFuture<SnapshotImportResult> snapshotImportResultCompletableFuture,
            String currentProfileCode
    ) throws InterruptedException, ExecutionException {
        // get does not wait here, since HyperonSnapshot only returns an already-completed future.
        SnapshotImportResult snapshotImportResult = snapshotImportResultCompletableFuture.get();
        logSnapshotImportResultBeforePostProcessing(snapshotImportResult);
        // Post-processing can change the result, so the status is logged both before and after it.
        postImportProcessor.afterImport(configuration, snapshotImportResult, currentProfileCode);
        logSnapshotImportResultAfterPostProcessing(snapshotImportResult);
        if (isPublishAllowed(configuration, snapshotImportResult)) {
            publishSessionIfAfterSuccessfulImport(currentProfileCode, snapshotImportResult);
        }
        return snapshotImportResult;
    }

    private void logSnapshotImportResultBeforePostProcessing(SnapshotImportResult snapshotImportResult) {
        log.info("General Snapshot import status before post processing: {}", snapshotImportResult.getImportStatus());
        // The full result is dumped only at trace level; per-element summaries are always logged
        // at info.
        if (log.isTraceEnabled()) {
            log.trace("whole import status:{}", snapshotImportResult);
        }
        snapshotImportResult.getJobResults().forEach(this::logSnapshotElementResult);
    }

    private void logSnapshotImportResultAfterPostProcessing(SnapshotImportResult snapshotImportResult) {
        log.info("General Snapshot import status: {}", snapshotImportResult.getImportStatus());
        if (log.isTraceEnabled()) {
            log.trace("whole import status:{}", snapshotImportResult);
        }
        snapshotImportResult.getJobResults().forEach(this::logSnapshotElementResult);
    }

    /**
     * The two-argument signature matches forEach over the map returned by getJobResults.
     */
    private void logSnapshotElementResult(SnapshotElement snapshotElement,
            ImportJobResult<? extends ImportResult> importJobResult) {
        log.info("snapshot result: {}", importJobResult.print());
    }

    private boolean isPublishAllowed(ImportConfiguration configuration,
            SnapshotImportResult snapshotImportResult) {
        // Publishing needs both autocommit on the request and a result that allows further
        // processing.
        return configuration.isAutocommitEnabled() && snapshotImportResult.isAllowedToBeProcessedFurther();
    }

    private void publishSessionIfAfterSuccessfulImport(String currentProfileCode,
            SnapshotImportResult snapshotImportResult) {
        log.info("trying to publish session after successful snapshot import");
        WorkSession workSession = workSessionService.getWorkSession(FALSE);

        // With no work session returned there is nothing to publish, and the result is left
        // without unpublished-change details.
        if (workSession != null) {
            publishSession(currentProfileCode, snapshotImportResult, workSession);
        }
    }

    private void publishSession(String currentProfileCode, SnapshotImportResult snapshotImportResult,
            WorkSession workSession) {

        // The concrete snapshot controller is created here because its collected conflicts are
        // read back through a cast after publishing.
        ChangedElementController changesController = provideChangedElementController();

        mppFacade.publishWorkSession(
                currentProfileCode,
                workSession.getId(),
                prepareCommitMessage(),
                changesController,
                new FakeProcessProgressListener()
        );

        // Adds to the import result whatever unpublished domain changes the controller recorded
        // while publishWorkSession used it.
        publicationEnricher.enrichResult(snapshotImportResult,
                ((SnapshotChangedElementController) changesController).getUnpublishedChangesOfElements());
    }

    private String prepareCommitMessage() {
        // The autocommit message includes the name of the currently logged-in user.
        return Messages.message("snapshot.import.autocommit.description", LoginHelper.getCurrentUserName());
    }

    private ChangedElementController provideChangedElementController() {
        return new SnapshotChangedElementController();
    }

    public HyperonSnapshotFacadeImpl(HyperonSnapshot hyperonSnapshot, WorkSessionService workSessionService,
            MppFacade mppFacade, SnapshotUnpublishedChangesEnricher publicationEnricher,
            SnapshotConfigurationProvider snapshotConfigurationProvider,
            PostImportProcessor postImportProcessor, ImportHistoryService importHistoryService) {
        this.hyperonSnapshot = hyperonSnapshot;
        this.workSessionService = workSessionService;
        this.mppFacade = mppFacade;
        this.publicationEnricher = publicationEnricher;
        this.snapshotConfigurationProvider = snapshotConfigurationProvider;
        this.postImportProcessor = postImportProcessor;
        this.importHistoryService = importHistoryService;
    }
}
