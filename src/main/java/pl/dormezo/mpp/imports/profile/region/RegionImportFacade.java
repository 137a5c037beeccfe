/*
 * Declares the import operations for regions, their versions and their version schedules. Each
 * returns an import result object carrying a status and identifiers rather than a bare value.
 * Overloads that take a boolean expose a flag that the shorter overloads leave to the
 * implementation's default. Schedules can be imported one at a time or as a list for one region.
 */
package pl.dormezo.mpp.imports.profile.region;

import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public interface RegionImportFacade {

  RegionImportResult importRegion(RegionIdentifier regionIdentifier);

  RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionIdentifier);

  RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionIdentifier, boolean active);

  VersionScheduleImportResult importSchedule(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionScheduleDto);

  VersionScheduleImportResult importSchedule(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionScheduleDto,
      boolean findScheduleById);

  List<VersionScheduleImportResult> importSchedule(
      RegionIdentifier regionIdentifier,
      List<RegionVersionScheduleDto> regionVersionsDto);

  List<VersionScheduleImportResult> importSchedule(
      RegionIdentifier regionIdentifier,
      List<RegionVersionScheduleDto> regionVersionsDto,
      boolean findScheduleById);
}
