/*
 * Collects domain import results per profile, keyed by a string, and derives every job counter
 * from those stored results on each call. The import, skipped and deleted counters are computed
 * sums or counts, and the invalid counter adds up the validation messages of WARNING and ERROR
 * results. Results enter only in bulk through addToImportResultsToProfiles, because the inherited
 * single-result add throws. Unpublished changes are kept in a separate list that the counters
 * never read.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import pl.dormezo.mpp.domain.history.jackson.DomainJobResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = DomainJobResultDeserializer.class)
public class DomainJobResult extends ImportJobResult<DomainImportResult> {
    private static final int NUMBER_OF_EXCEPTIONS = 1;
    private Map<String, DomainImportResult> profileImportResults = new HashMap<>();
    private List<UnpublishedChange> unPublishDomainElements = new ArrayList<>();

    public DomainJobResult() {
        // Passes a fresh HashMap so that later bulk adds have a mutable map to write into.
        this(GeneralImportStatus.OK, null, new HashMap<>());
    }

    public DomainJobResult(GeneralImportStatus jobStatus, String message) {
        super(SnapshotElement.DOMAIN, jobStatus, message);
    }

    /**
     * The given map is stored as the same reference, so later bulk adds write into the caller's
     * map, and a null map makes every counter throw NullPointerException.
     */
    public DomainJobResult(GeneralImportStatus jobStatus, String message, Map<String, DomainImportResult> profileImportResults) {
        super(SnapshotElement.DOMAIN, jobStatus, message);
        this.profileImportResults = profileImportResults;
    }

    public Map<String, DomainImportResult> getProfileImportResults() {
        return this.profileImportResults;
    }

    /**
     * A profile key that is already present has its earlier result replaced, so a duplicate
     * profile is counted once, by its last result.
     */
    public void addToImportResultsToProfiles(Map<String, DomainImportResult> results) {
        this.profileImportResults.putAll(results);
    }

    @Override
    public int getImportCounter() {
        // An empty map sums to 0.
        return this.profileImportResults.values().stream()
                .mapToInt(DomainImportResult::getImportCounter).sum();
    }

    @Override
    public int getInvalidCounter() {
        return countValidationErrorsAndWarnings();
    }

    /**
     * Each result with status WARNING or ERROR adds its message count. For example, a WARNING
     * result with 3 validation messages and an ERROR result with no validation result give 3 + 1 =
     * 4.
     */
    private int countValidationErrorsAndWarnings() {
        return this.profileImportResults.values().stream()
                .filter(this::checkIfImportResultHasAnyErrorsOrWarnings)
                .mapToInt(this::countMessages)
                .sum();
    }

    private int countMessages(DomainImportResult importResult) {
        // A failing result that has no validation result still counts as one invalid entry.
        if(importResult.getValidationResult() == null) {
            return 1;
        }
        return importResult.getValidationResult().getValidationMessages().size();
    }

    private boolean checkIfImportResultHasAnyErrorsOrWarnings(DomainImportResult importResult) {
        return importResult.getImportStatus() == GeneralImportStatus.WARNING || importResult.getImportStatus() == GeneralImportStatus.ERROR;
    }

    @Override
    public OptionalInt getSkippedCounter() {
        // The stream count is a long and is narrowed to int. A profile with status SKIP counts as
        // one, whatever it contains.
        return OptionalInt.of((int) this.profileImportResults.values().stream().filter(importResult -> importResult.getImportStatus() == GeneralImportStatus.SKIP).count());
    }

    @Override
    public Collection<DomainImportResult> getResults() {
        // Returns the live values view of the map, not a snapshot.
        return this.profileImportResults.values();
    }

    @Override
    public void addImportResult(DomainImportResult importResult) {
        // Results must be keyed by profile, so they go through addToImportResultsToProfiles
        // instead.
        throw new UnsupportedOperationException("Domain import doesn't support method addImportResult");
    }

    public void addUnpublishedChanges(Collection<UnpublishedChange> unpublishedChanges) {
        this.unPublishDomainElements.addAll(unpublishedChanges);
    }

    @Override
    public Collection<UnpublishedChange> getUnpublishedChanges() {
        // Returns the internal list itself, so callers can see later additions.
        return this.unPublishDomainElements;
    }

    @Override
    public OptionalInt getDeletedCounter() {
        int result = this.profileImportResults
                .values()
                .stream()
                .mapToInt(this::getDeletedCount)
                .sum();
        return OptionalInt.of(result);
    }

    /**
     * Adds up five kinds of deletion. For example, 2 elements and 1 element reference deleted give
     * 3.
     */
    private int getDeletedCount(DomainImportResult domainImportResult) {
        DomainImportStatus domainImportStatus = domainImportResult.getDomainImportStatus();
        // A result without a domain import status contributes no deletions.
        if(domainImportStatus == null) {
            return 0;
        }
        return domainImportStatus.getHowManyElementsDeleted()
                + domainImportStatus.getHowManyTypesAttributeDeleted()
                + domainImportStatus.getHowManyElementsAttributeDeleted()
                + domainImportStatus.getHowManyElementsReferenceDeleted()
                + domainImportStatus.getHowManyElementsExtraAttrDeleted();
    }
}
