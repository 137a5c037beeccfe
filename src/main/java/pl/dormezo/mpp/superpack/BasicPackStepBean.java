/*
 * Holds one pack step object, whose runtime type drives its behaviour, plus the user's choices for
 * it: export filter component, profile and region codes, and version mappings. For the three
 * multi-load step types, initStep reads the step's filter string and fills regionCode and the
 * selected versions from it. The type checks classify the step for callers.
 */
package pl.dormezo.mpp.superpack;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

/**
 * Hash depends on the current step, so initStep changes the hash of a bean already stored in a
 * hash set or map.
 */
@EqualsAndHashCode(of = {"name","step"})
@Getter
public class BasicPackStepBean {

	// Fixed from the constructor argument's class; initStep leaves it unchanged.
	protected final String name;

	protected Object step;
	@Setter
	protected Object exportFilterComponent;
	@Setter
	protected String profileCode;
	@Setter
	protected String regionCode;
	protected List<VersionToVersionDto> selectedVersions;



	// Needs a non-null argument; unlike initStep it does not parse any multi-load filter.
	public BasicPackStepBean(Object object) {
		step = object;
		name = object.getClass().getSimpleName();
	}

	public void initStep(Object step) {
		this.step = step;
		initMultiLoads(step);
	}

	// Appends parsed versions without clearing the list, so repeated calls accumulate; a null
	// filter leaves regionCode and the list as they were.
	private void initMultiLoads(Object step) {
		if (isMultiLoad()) {
			String multiFilter = getProperMultiFilter(step);
			if (multiFilter == null) return;
			regionCode = PackStepXMLUtils.getRegionCodeFromFilter(multiFilter);
			getSelectedVersions().addAll(PackStepXMLUtils.getVersionsFromFilter(multiFilter));
		}

	}

	private String getProperMultiFilter(Object step) {
		if (step instanceof MppPack.MultiLoadParams) {
			MppPack.MultiLoadParams paramLoad = (MppPack.MultiLoadParams) step;
			return paramLoad.getFilter();
		} else if (step instanceof MppPack.MultiLoadFunctions) {
			MppPack.MultiLoadFunctions functionLoad = (MppPack.MultiLoadFunctions) step;
			return functionLoad.getFilter();
		} else if(step instanceof MppPack.MultiLoadDomain){
			MppPack.MultiLoadDomain domainLoad = (MppPack.MultiLoadDomain) step;
			return domainLoad.getFilter();
		}
		return null;
	}

	public boolean isMultiLoad() {
		return step instanceof MppPack.MultiLoadParams || step instanceof MppPack.MultiLoadFunctions || step instanceof MppPack.MultiLoadDomain;
	}

	public boolean isStepWithSourceProfile() {
		return step instanceof MppPack.LoadDomain
				|| step instanceof MppPack.LoadSandbox
				|| step instanceof MppPack.LoadRegions;
	}

	public boolean isNewStep() {
		if (step instanceof MppPack.MultiLoadParams) return PackStepXMLUtils.isNewMultiLoadParamsStep((MppPack.MultiLoadParams) step);
		else if (step instanceof MppPack.MultiLoadFunctions) return PackStepXMLUtils.isNewMultiLoadFunctionsStep((MppPack.MultiLoadFunctions) step);
		else if (step instanceof MppPack.MultiLoadDomain) return PackStepXMLUtils.isNewMultiLoadDomainStep((MppPack.MultiLoadDomain) step);
		return false;
	}

	protected static String profileFilterResolver(String value) {
		return PackStepXMLUtils.createProfileCode(value);
	}

	public List<VersionToVersionDto> getSelectedVersions() {
		if (selectedVersions == null) {
			selectedVersions = new ArrayList<>();
		}
		return selectedVersions;
	}
}
