/*
 * Aggregated result of importing one profile together with its regions, context and configuration.
 * Besides the inherited import counter, it keeps skipped and invalid counters. The profile's own
 * status counts once, and each region adds its three counters. The context and configuration
 * results each contribute their status and import count, and setting one again replaces its
 * earlier contribution rather than adding to it.
 */
package pl.dormezo.mpp.imports.profile;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import javax.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import pl.dormezo.mpp.domain.history.jackson.ProfileImportResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@JsonDeserialize(using = ProfileImportResultDeserializer.class)
public class ProfileImportResult extends ImportResult {

    private String profileCode;
    private Action action;

    /**
     * Initialised inline, so it is never null, even after the no-argument constructor.
     */
    @NotNull
    private final Collection<RegionImportResult> regionImportResults = new ArrayList<>();

    private ContextImportResult contextImportResult;
    private ProfileConfigurationImportResult configurationImportResult;

    /**
     * Counts statuses other than SKIP and OK; SKIP statuses go to skippedCounter instead.
     */
    private int invalidCounter;
    private int skippedCounter;

    public ProfileImportResult(GeneralImportStatus importStatus, String profileCode) {
        this(importStatus, profileCode, null);
    }

    public ProfileImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        this(importStatus, null, profileCode, message);
    }

    public ProfileImportResult(GeneralImportStatus importStatus, Action action, String profileCode) {
        this(importStatus, action, profileCode, null);
    }


    /**
     * The profile's own status counts once: SKIP adds 1 to skippedCounter, OK adds nothing, and
     * any other status adds 1 to invalidCounter.
     */
    public ProfileImportResult(GeneralImportStatus importStatus, Action action, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
        this.action = action;
        updateSkippedAndInvalidCounters(importStatus, 1);
    }

    /**
     * Null is ignored. Each call appends the regions and sums their counters, so passing the same
     * regions twice counts them twice.
     */
    public void addRegionImportResults(Collection<RegionImportResult> regionImportResults) {
        if (regionImportResults != null) {
            for (RegionImportResult regionImportResult : regionImportResults) {
                this.regionImportResults.add(regionImportResult);
                importCounter += regionImportResult.getImportCounter();
                invalidCounter += regionImportResult.getInvalidCounter();
                skippedCounter += regionImportResult.getSkippedCounter();
            }
        }
    }

    /**
     * Removes the previous context's contribution before adding the new one. For example,
     * replacing a SKIP context with an OK one whose import counter is 3 lowers skippedCounter by 1
     * and raises importCounter by 3. Passing null only removes the old contribution.
     */
    public void setContextImportResult(ContextImportResult contextImportResult) {
        if (this.contextImportResult != null) {
            updateSkippedAndInvalidCounters(this.contextImportResult.getImportStatus(), -1);
            importCounter -= this.contextImportResult.getImportCounter();
        }
        this.contextImportResult = contextImportResult;
        if (contextImportResult != null) {
            importCounter += contextImportResult.getImportCounter();
            updateSkippedAndInvalidCounters(contextImportResult.getImportStatus(), 1);
        }
    }

    /**
     * Uses the same remove-then-add bookkeeping as setContextImportResult, here for the
     * configuration result.
     */
    public void setProfileConfigurationImportResult(ProfileConfigurationImportResult configurationImportResult) {
        if (this.configurationImportResult != null) {
            updateSkippedAndInvalidCounters(this.configurationImportResult.getImportStatus(), -1);
            importCounter -= this.configurationImportResult.getImportCounter();
        }
        this.configurationImportResult = configurationImportResult;
        if (configurationImportResult != null) {
            importCounter += configurationImportResult.getImportCounter();
            updateSkippedAndInvalidCounters(configurationImportResult.getImportStatus(), 1);
        }
    }

    /**
     * The count is +1 when a result is added and -1 when a replaced result is taken back out.
     */
    private void updateSkippedAndInvalidCounters(GeneralImportStatus importStatus, int importCount) {
        if (importStatus == GeneralImportStatus.SKIP) {
            skippedCounter += importCount;
        } else if (importStatus != GeneralImportStatus.OK) {
            invalidCounter += importCount;
        }
    }

    public enum Action {
        CREATED, UPDATED
    }
}
