/*
 * Collects the per-test results of one import job and sorts each one into the skipped, deleted or
 * invalid counter as it is added. It also adds each result's own import counter to the inherited
 * importCounter. The counters are excluded from JSON, and reading this class back from JSON goes
 * through TestJobResultDeserializer.
 */
package pl.dormezo.mpp.snapshot.job.imp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.history.jackson.TestJobResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = TestJobResultDeserializer.class)
public class TestJobResult extends ImportJobResult<TestImportResult> {

    private Collection<TestImportResult> results = new ArrayList<>();

    @Getter
    @JsonIgnore
    private int invalidCounter;

    @JsonIgnore
    @Setter
    private int skippedCounter;

    @JsonIgnore
    @Setter
    private int deletedCounter;

    public TestJobResult() {
        super(SnapshotElement.TEST);
    }

    @Override
    public void addImportResult(TestImportResult importResult) {
        results.add(importResult);
        importCounter += importResult.getImportCounter();
        GeneralImportStatus status = importResult.getImportStatus();
        // The order of checks matters. SKIP comes first, then DELETED, which carries OK status,
        // and any other non-OK status counts as invalid, so WARNING and ERROR results count there.
        // CREATED and UPDATED with OK raise no counter.
        if (status == GeneralImportStatus.SKIP) {
            skippedCounter++;
        } else if (importResult.getAction() == TestImportResult.Action.DELETED) {
            deletedCounter++;
        } else if (status != GeneralImportStatus.OK) {
            invalidCounter++;
        }
    }

    @Override
    public Collection<TestImportResult> getResults() {
        return results;
    }

    /**
     * Always present, even when zero.
     */
    @Override
    public OptionalInt getSkippedCounter() {
        return OptionalInt.of(skippedCounter);
    }

    @Override
    public OptionalInt getDeletedCounter() {
        return OptionalInt.of(deletedCounter);
    }
}
