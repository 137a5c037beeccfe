/*
 * Collects the region codes of the selected functions or parameters and maps each of those codes
 * to the numbers of all of that region's versions. Elements without a region version are skipped,
 * so the map is empty when no selected element is regional. SetTagWindow uses that empty map to
 * disable its all-regions checkbox. Region lookups use the profile code currently held in
 * GuiStorage.
 */
package pl.dormezo.mpp.ui.tag.manager;

import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.GuiStorage;

@UIScope
@Component
class ParametrizationRegionExtractor {

    private final RegionService regionService;
    private final FunctionManager functionManager;
    private final MpService mpService;
    private final GuiStorage guiStorage;

    /**
     * Any element type other than FUNCTION is treated as a list of parameter ids. Codes are
     * gathered in a set, so three functions in regions A, A and B lead to lookups for only A and
     * B.
     */
    Map<String, List<String>> extractRegions(MpElementType objectInstance, List<Integer> selectedIds) {
        Set<String> regions = new HashSet<>();

        if (objectInstance == MpElementType.FUNCTION) {
            for (Integer fid : selectedIds) {
                FunctionDto function = functionManager.getFunction(fid);
                if (function.getRegionVersion() != null) {
                    regions.add(function.getRegionCode());
                }
            }
        } else {
            for (Integer id : selectedIds) {
                ParameterDto param = mpService.getParameterDefinition(id);
                // Only elements with a region version count; their region code is read from the
                // parameter's region object.
                if (param.getRegionVersion() != null) {
                    regions.add(param.getRegion().getCode());
                }
            }
        }

        return getVersionsPerRegion(regions);
    }

    private Map<String, List<String>> getVersionsPerRegion(Set<String> regions) {
        Map<String, List<String>> regionVersions = new HashMap<>();

        for (String code : regions) {
            // The region is resolved within the current profile, and every version of that region
            // is listed, not only the versions used by the selected elements.
            RegionDto region = regionService.getByCode(code, guiStorage.getCurrentProfileCode());
            // Each code appears once in the set, so computeIfAbsent creates a new empty list on
            // every pass.
            List<String> versions = regionVersions.computeIfAbsent(code, k2 -> new ArrayList<>());
            regionService.getRegionVersion(region.getId()).forEach(version -> versions.add(version.getNumber()));
        }

        return regionVersions;
    }

    public ParametrizationRegionExtractor(RegionService regionService,
                                          FunctionManager functionManager,
                                          MpService mpService,
                                          GuiStorage guiStorage) {
        this.regionService = regionService;
        this.functionManager = functionManager;
        this.mpService = mpService;
        this.guiStorage = guiStorage;
    }
}
