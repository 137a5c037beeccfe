/*
 * Collects the per-element job results of one snapshot import and derives an overall status from
 * them. Each addResult call merges the job's status into the running status by taking the worse of
 * the two. Later phases then overwrite the status: recalculateStatusAfterCleaningElements rebuilds
 * it from all stored results, and recalculateStatusAfterPublishing may raise it to PUBLISHED when
 * autocommit was on. isAllowedToBeProcessedFurther lets later steps go on only while the status is
 * OK or SKIP.
 */
package pl.dormezo.mpp.snapshot.imp;

import static pl.dormezo.mpp.imports.GeneralImportStatus.ERROR;
import static pl.dormezo.mpp.imports.GeneralImportStatus.OK;
import static pl.dormezo.mpp.imports.GeneralImportStatus.PUBLISHED;
import static pl.dormezo.mpp.imports.GeneralImportStatus.SKIP;
import static pl.dormezo.mpp.imports.GeneralImportStatus.WARNING;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import pl.dormezo.hyperon.common.utils.compare.Comparer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

@Slf4j
@Data
@NoArgsConstructor
public class SnapshotImportResult{
    /**
     * Orders statuses from worst to best, so min of two statuses keeps the worse one. PUBLISHED is
     * not listed in this order.
     */
    private static final Comparer<GeneralImportStatus> statusComparerFromWorstToBest = new Comparer<>(ERROR, WARNING, OK, SKIP);
    /**
     * One entry per element, so a second result for the same element replaces the first, while its
     * status has already been merged.
     */
    private Map<SnapshotElement, ImportJobResult<? extends ImportResult>> jobResults = new EnumMap<>(SnapshotElement.class);
    private GeneralImportStatus importStatus;
    private String message;
    @Getter(AccessLevel.PRIVATE)
    private boolean wasAutocommitEnabled;

    public SnapshotImportResult(GeneralImportStatus importStatus) {
        this.importStatus = importStatus;
    }

    public void addResult(ImportJobResult<? extends ImportResult> jobResult) {
        jobResults.put(jobResult.getElement(), jobResult);
        setProperImportStatus(jobResult.getJobStatus());
    }

    /**
     * A null status is treated as SKIP, the best value in the order. For example, the first OK job
     * gives min(SKIP, OK) = OK, and a later WARNING job gives min(OK, WARNING) = WARNING.
     */
    private void setProperImportStatus(GeneralImportStatus newImportStatus) {
        log.debug("import status before:{}", importStatus);
        if (importStatus == null) {
            importStatus = SKIP;
        }
        importStatus = statusComparerFromWorstToBest.min(importStatus, newImportStatus);
        log.debug("calculated import status:{}", importStatus);
    }

    public Collection<ImportJobResult<? extends ImportResult>> getJobResultsCollection() {
        return jobResults.values();
    }

    /**
     * Ignores the current status and looks only at stored results, so an empty map or only SKIP
     * results yields OK.
     */
    public void recalculateStatusAfterCleaningElements() {
        log.debug("status before cleaning:{}", importStatus);
        if (wasAnyResultWithStatus(ERROR)) {
            importStatus = ERROR;
        } else if (wasAnyResultWithStatus(WARNING)) {
            importStatus = WARNING;
        } else {
            importStatus = OK;
        }
        log.debug("recalculated status after cleaning:{}", importStatus);
    }

    /**
     * Does nothing when autocommit was off. When it was on, any PUBLISHED result wins over ERROR,
     * and with neither present the status is kept.
     */
    public void recalculateStatusAfterPublishing() {
        log.debug("status before publishing:{}", importStatus);
        if (wasAutocommitEnabled) {
            if (wasAnyResultWithStatus(PUBLISHED)) {
                importStatus = PUBLISHED;
            } else if (wasAnyResultWithStatus(ERROR)) {
                importStatus = ERROR;
            }
        }
        log.debug("recalculated status after publishing:{}", importStatus);
    }

    /**
     * The cast to T is unchecked, so a wrong T shows up as a ClassCastException where the caller
     * uses the value, not here.
     */
    public <T extends ImportJobResult<? extends ImportResult>> Optional<T> findJobResult(SnapshotElement element) {
        return Optional.ofNullable((T) jobResults.get(element));
    }

    private boolean wasAnyResultWithStatus(GeneralImportStatus status) {
        return jobResults.values().stream().anyMatch(x -> x.getJobStatus() == status);
    }

    /**
     * ERROR, WARNING, PUBLISHED and a null status all return false.
     */
    public boolean isAllowedToBeProcessedFurther() {
        return importStatus == OK || importStatus == SKIP;
    }

    /**
     * Sets ERROR whatever the job results say, and returns this for chaining.
     */
    public SnapshotImportResult withErrorMessage(String errorMessage) {
        setImportStatus(ERROR);
        this.message = errorMessage;
        return this;
    }

    @Override
    public String toString() {
        return "SnapshotImportResult{jobResults=" + jobResults + ", importStatus=" + importStatus + ", message='" + message + "'}";
    }
}
