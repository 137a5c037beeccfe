/*
 * Gathers tag import results for a tag snapshot job, keeping one result per category code. Each
 * added result adds its import count to the inherited counter and counts any status other than OK
 * or SKIP as invalid. Skipped and deleted counts are reported as absent.
 */
package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.tag.TagImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TagJobResult extends ImportJobResult<TagImportResult> {

    /**
     * A later result with the same category code replaces the earlier one here.
     */
    private Map<String, TagImportResult> tagCodeToResultMapping = new HashMap<>();

    @Getter
    private int invalidCounter;

    public TagJobResult() {

        super(SnapshotElement.TAG);
    }

    public TagJobResult(GeneralImportStatus jobStatus) {

        super(SnapshotElement.TAG, jobStatus, null);
    }

    @Override
    public void addImportResult(TagImportResult importResult) {

        saveResult(importResult);

        // Counters still grow when a result replaces one with the same code, so a repeated code is
        // counted twice.
        importCounter += importResult.getImportCounter();

        GeneralImportStatus status = importResult.getImportStatus();
        if (status != GeneralImportStatus.OK && status != GeneralImportStatus.SKIP) {
            invalidCounter++;
        }
    }

    private void saveResult(TagImportResult importResult) {

        tagCodeToResultMapping.put(importResult.getCategoryCode(), importResult);
    }

    @Override
    public Collection<TagImportResult> getResults() {

        // HashMap values view: it reflects later additions and has no defined order.
        return tagCodeToResultMapping.values();
    }

    @Override
    public OptionalInt getSkippedCounter() {

        return OptionalInt.empty();
    }

    @Override
    public OptionalInt getDeletedCounter() {

        return OptionalInt.empty();
    }
}
