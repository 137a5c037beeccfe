package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;

/**
 * Result of the import job of one snapshot element: the results of its elements, counters and the
 * overall status (the worst of the results: ERROR, WARNING, OK, SKIP).
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class ImportJobResult<T extends ImportResult> {
    private final SnapshotElement element;
    private GeneralImportStatus jobStatus;
    private String message;
    protected int importCounter;
    @Setter
    private long durationMillis;

    protected ImportJobResult(SnapshotElement element) {
        this.element = element;
    }

    protected ImportJobResult(SnapshotElement element, GeneralImportStatus jobStatus, String message) {
        this.element = element;
        this.jobStatus = jobStatus;
        this.message = message;
    }

    public abstract void addImportResult(T importResult);

    public abstract Collection<T> getResults();

    public abstract OptionalInt getSkippedCounter();

    public abstract OptionalInt getDeletedCounter();

    public void addImportResults(Collection<? extends T> importResults) {
        importResults.forEach(this::addImportResult);
    }

    /**
     * Results whose status counts as ERROR or WARNING.
     */
    public int getInvalidCounter() {
        return (int) getResults().stream()
                .filter(r -> r.getImportStatus() == GeneralImportStatus.ERROR || r.getImportStatus() == GeneralImportStatus.WARNING)
                .count();
    }

    public Collection<UnpublishedChange> getUnpublishedChanges() {
        return Collections.emptyList();
    }

    /**
     * One-line summary for the log.
     */
    public String print() {
        return element + ": " + jobStatus + ", imported: " + importCounter + ", invalid: " + getInvalidCounter()
                + (message == null ? "" : ", message: " + message);
    }

    /**
     * Marks the whole job as failed.
     */
    public void setError(String message) {
        this.jobStatus = GeneralImportStatus.ERROR;
        this.message = message;
    }

    /**
     * Sets the job status to the worst of the status set so far and the statuses of the results;
     * with neither it is SKIP.
     */
    public void calculateOverallJobStatus() {
        GeneralImportStatus status = jobStatus;
        for (ImportResult result : getResultsForStatusCalculation()) {
            status = worse(status, result.getImportStatus());
        }
        jobStatus = status == null ? GeneralImportStatus.SKIP : status;
    }

    /**
     * Takes in results added after the job ended.
     */
    public void recalculateOverallJobStatus() {
        calculateOverallJobStatus();
    }

    protected Collection<ImportResult> getResultsForStatusCalculation() {
        return new ArrayList<>(getResults());
    }

    private static GeneralImportStatus worse(GeneralImportStatus a, GeneralImportStatus b) {
        if (a == null) {
            return b;
        }
        return b == null || rank(a) >= rank(b) ? a : b;
    }

    private static int rank(GeneralImportStatus status) {
        switch (status) {
            case ERROR:
                return 3;
            case WARNING:
                return 2;
            case SKIP:
                return 0;
            default:
                return 1;
        }
    }
}
