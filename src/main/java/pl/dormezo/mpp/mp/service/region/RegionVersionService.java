/*
 * Creates region versions, attaches elements of one type to chosen versions, and reads versions by
 * id, by region or by work session.
 */
package pl.dormezo.mpp.mp.service.region;

import javax.validation.constraints.NotNull;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionEditionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface RegionVersionService {

    void reloadVersionCache();

    List<RegionVersionDto> findRegionVersions(@NotNull List<Integer> regionVersionIds);

    /**
     * RegionVersionServiceImpl stores the second argument as the version number, not as a
     * description. The description is copied from the template.
     */
    RegionVersionDto createRegionVersion(@NotNull RegionVersionDto regionVersionDto, @NotNull String description, boolean isArchive);

    /**
     * RegionVersionServiceImpl accepts DOMAIN_OBJECT, PARAMETER, FUNCTION and FLOW and throws for
     * any other type. It checks progressListener for null only before its own finish notification.
     */
    void attachElementsToVersions(@NotNull MpElementType type, @NotNull List<Integer> elementIds, @NotNull List<Integer> versionIds, ProcessProgressListener progressListener, String profileCode);

    List<RegionVersionDto> getRegionVersionWithoutDisabled(@NotNull Integer regionId);

    /**
     * Each call wraps the DAO result for the work session in a new
     * RegionVersionEditionValidationResult.
     */
    RegionVersionEditionValidationResult isRegionVersionEditionDisabled(int workSessionId);
}
