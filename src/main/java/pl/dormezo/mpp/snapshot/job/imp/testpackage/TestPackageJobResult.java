package pl.dormezo.mpp.snapshot.job.imp.testpackage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import pl.dormezo.mpp.domain.history.jackson.TestPackageJobResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = TestPackageJobResultDeserializer.class)
@ToString(callSuper = true)
public class TestPackageJobResult extends ImportJobResult<TestPackageImportResult> {

    /**
     * Keeps results in the order they were added.
     */
    private Collection<TestPackageImportResult> results = new ArrayList<>();

    /**
     * Counters are left out of JSON and rebuilt by addImportResult.
     */
    @JsonIgnore
    private int invalidCounter;

    @JsonIgnore
    private int skippedCounter;

    @JsonIgnore
    private int deletedCounter;

    public TestPackageJobResult() {
        super(SnapshotElement.TEST_PACKAGE);
    }

    @Override
    public void addImportResult(TestPackageImportResult importResult) {
        results.add(importResult);
        // Every result adds its own import counter, whatever its status.
        importCounter += importResult.getImportCounter();
        GeneralImportStatus status = importResult.getImportStatus();
        if (status == GeneralImportStatus.SKIP) {
            skippedCounter++;
        } else if (importResult.getAction() == TestPackageImportResult.Action.DELETED) {
            deletedCounter++;
        } else if (status != GeneralImportStatus.OK) {
            invalidCounter++;
        }
    }

    @Override
    public Collection<TestPackageImportResult> getResults() {
        return results;
    }

    @Override
    public int getInvalidCounter() {
        return invalidCounter;
    }

    @Override
    public OptionalInt getSkippedCounter() {
        // Always present, even when zero.
        return OptionalInt.of(skippedCounter);
    }

    @JsonIgnore
    public void setSkippedCounter(int skippedCounter) {
        this.skippedCounter = skippedCounter;
    }

    @Override
    public OptionalInt getDeletedCounter() {
        // Always present, even when zero.
        return OptionalInt.of(deletedCounter);
    }

    @JsonIgnore
    public void setDeletedCounter(int deletedCounter) {
        this.deletedCounter = deletedCounter;
    }
}
