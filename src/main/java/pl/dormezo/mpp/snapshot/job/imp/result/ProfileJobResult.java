package pl.dormezo.mpp.snapshot.job.imp.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.hyperon.common.utils.collection.CollectionTools;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Wynik importu profili z poziomu Jobów
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProfileJobResult extends ImportJobResult<ProfileImportResult> {

    private Collection<ProfileImportResult> results = new ArrayList<>();

    private int invalidCounter;

    private int skippedCounter;

    public ProfileJobResult() {
        // Leaves the job status null until it is set or calculated later.
        this(null);//NOSONAR null może wystąpić
    }

    public ProfileJobResult(GeneralImportStatus status) {
        this(SnapshotElement.PROFILE, status, null);
    }

    public ProfileJobResult(SnapshotElement element, GeneralImportStatus jobStatus, String message) {
        super(element, jobStatus, message);
    }

    /**
     * Marks the job as SKIP with the given message but keeps the counters of the given result. The
     * results collection is shared, not copied, so later additions show in both objects.
     */
    public ProfileJobResult(ProfileJobResult result, String message) {
        super(SnapshotElement.PROFILE, GeneralImportStatus.SKIP, message);

        this.invalidCounter = result.getInvalidCounter();
        // orElse(0) keeps this working if the source ever returns an empty skipped counter.
        this.skippedCounter = result.getSkippedCounter().orElse(0);
        this.importCounter = result.getImportCounter();
        this.results = result.getResults();
    }

    @Override
    public OptionalInt getSkippedCounter() {
        return OptionalInt.of(skippedCounter);
    }

    @Override
    public OptionalInt getDeletedCounter() {
        return OptionalInt.empty();
    }

    @Override
    public void addImportResult(ProfileImportResult importResult) {
        // Null results are ignored. The counters are sums over profiles, so profiles with 3 and 4
        // imported items give importCounter 7.
        if (importResult != null) {
            results.add(importResult);

            this.importCounter += importResult.getImportCounter();
            this.invalidCounter += importResult.getInvalidCounter();
            this.skippedCounter += importResult.getSkippedCounter();
        }
    }

    /**
     * Flattens the result tree so the job status reflects every level: profiles, their context
     * results, regions, region versions and schedules. Null context results, null region lists and
     * null nested lists are skipped.
     */
    @Override
    protected Collection<ImportResult> getResultsForStatusCalculation() {
        //get profile and context results
        Collection<ImportResult> resultsForStatus = new ArrayList<>(results);
        results.forEach(profileResult -> {
            CollectionTools.addIfNotNull(resultsForStatus, profileResult.getContextImportResult());
            Collection<RegionImportResult> regionResults = profileResult.getRegionImportResults();
            if (regionResults != null) {
                //get region results
                resultsForStatus.addAll(regionResults);
                regionResults.forEach(regionResult -> {
                    CollectionTools.addAllIfNotNull(resultsForStatus, regionResult.getRegionVersionImportResults());
                    CollectionTools.addAllIfNotNull(resultsForStatus, regionResult.getVersionScheduleImportResults());
                });
            }
        });
        return resultsForStatus;

    }
}
