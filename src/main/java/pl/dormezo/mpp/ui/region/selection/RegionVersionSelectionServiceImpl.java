/*
 * Spring service bean, one per Vaadin UI, that implements the dialog operations by delegating to
 * the backend region, region-version and parameter services. Only getAllRegions adds logic of its
 * own: it reads the profile code from GuiStorage. By contrast, attachElementsToVersions receives
 * the profile code from its caller.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.spring.annotation.UIScope;

import java.util.List;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.RegionVersionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.GuiStorage;

@Service
@UIScope
public class RegionVersionSelectionServiceImpl implements RegionVersionSelectionService {

	private final RegionService regionService;
	private final RegionVersionService regionVersionService;
	private final ParameterManager parameterManager;
	private final GuiStorage guiStorage;


	@Override
	public List<RegionDto> getAllRegions() {
		// The profile code is read from GuiStorage at every call rather than stored, so each call
		// uses the value current at that moment.
		return regionService.getAllRegionsForCurrentProfile(guiStorage.getCurrentProfileCode());
	}


	@Override
	public List<RegionVersionDto> getRegionVersionsFromParameter(String parameterName) {
		return parameterManager.getRegionVersions(parameterName);
	}

	@Override
	public List<RegionVersionDto> getRegionVersionWithoutDisabled(Integer regionId) {
		return regionVersionService.getRegionVersionWithoutDisabled(regionId);
	}


	@Override
	public void attachElementsToVersions(MpElementType elementType, List<Integer> elementIds, List<Integer> regionVersionIds, ProcessProgressListener processProgressListener, String currentProfileCode) {
		regionVersionService.attachElementsToVersions(elementType, elementIds, regionVersionIds, processProgressListener, currentProfileCode);
	}


	/**
	 * Constructor injection; all four collaborators are final and set only here.
	 */
	public RegionVersionSelectionServiceImpl(RegionService regionService, RegionVersionService regionVersionService, ParameterManager parameterManager,
											 GuiStorage guiStorage) {
		this.regionService = regionService;
		this.regionVersionService = regionVersionService;
		this.parameterManager = parameterManager;
		this.guiStorage = guiStorage;
	}

}
