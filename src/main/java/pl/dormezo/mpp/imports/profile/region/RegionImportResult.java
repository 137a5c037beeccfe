/*
 * Collects the outcome of importing one region together with the results of its version and
 * schedule imports, keeping running totals for reporting. The constructor records the region's own
 * status. Each add method appends child results, raises the inherited importCounter by their
 * number and tallies every status: SKIP counts as skipped, and anything other than OK or SKIP
 * counts as invalid. Lombok supplies the getters, and equality and toString that include the
 * ImportResult fields.
 */
package pl.dormezo.mpp.imports.profile.region;

import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
public class RegionImportResult extends ImportResult {
  private String profileCode;
  private String regionCode;

  private Collection<RegionVersionImportResult> regionVersionImportResults = new ArrayList<>();
  private Collection<VersionScheduleImportResult> versionScheduleImportResults = new ArrayList<>();

  /**
   * Counters start at zero. For example, a result built with ERROR and then given children [OK,
   * SKIP, WARNING] ends with skipped 1 and invalid 2, while importCounter rises by 3, because the
   * constructor does not touch importCounter.
   */
  private int invalidCounter;
  private int skippedCounter;

  /**
   * Leaves both codes null and all counters at zero.
   */
  public RegionImportResult() {
  }

  public RegionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier) {
    this(importStatus, regionIdentifier, null);
  }

  public RegionImportResult(GeneralImportStatus importStatus, RegionIdentifier regionIdentifier, String message) {
    super(importStatus);
    profileCode = regionIdentifier.getProfileCode();
    regionCode = regionIdentifier.getRegionCode();
    setMessage(message);
    updateSkippedAndInvalidCounters(importStatus);
  }

  public void addRegionVersionImportResults(Collection<RegionVersionImportResult> regionVersionImportResults) {
    // A null collection is ignored; otherwise its elements are copied into this result's own list,
    // so later changes to the argument do not show here.
    if (regionVersionImportResults != null) {
      this.regionVersionImportResults.addAll(regionVersionImportResults);
      updateCounters(regionVersionImportResults);
    }
  }

  public void addVersionScheduleImportResults(Collection<VersionScheduleImportResult> versionScheduleImportResults) {
    if (versionScheduleImportResults != null) {
      this.versionScheduleImportResults.addAll(versionScheduleImportResults);
      updateCounters(versionScheduleImportResults);
    }

  }

  private <T extends ImportResult> void updateCounters(Collection<T> importResults) {
    importCounter += importResults.size();
    importResults.forEach(importResult -> updateSkippedAndInvalidCounters(importResult.getImportStatus()));
  }

  private void updateSkippedAndInvalidCounters(GeneralImportStatus importStatus) {
    if (importStatus == GeneralImportStatus.SKIP) {
      skippedCounter++;
    } else if (importStatus != GeneralImportStatus.OK) {
      invalidCounter++;
    }
  }
}
