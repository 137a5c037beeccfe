/*
 * Operations the region selection dialogs need. It lists regions and a region's non-disabled
 * versions, lists the region versions linked to a parameter, and attaches elements to chosen
 * versions while reporting progress.
 */
package pl.dormezo.mpp.ui.region.selection;

import java.util.List;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface RegionVersionSelectionService {

    List<RegionDto> getAllRegions();

    List<RegionVersionDto> getRegionVersionsFromParameter(@NotNull String parameterCode);

    List<RegionVersionDto> getRegionVersionWithoutDisabled(@NotNull Integer regionId);

    /**
     * The profile code is passed in by the caller here, unlike getAllRegions, which takes no
     * profile argument.
     */
    void attachElementsToVersions(@NotNull MpElementType elementType, @NotNull List<Integer> elementIds, @NotNull List<Integer> regionVersionIds, ProcessProgressListener processProgressListener, String currentProfileCode);



}
