/*
 * Holds what an alias update works against: the master parameter DTO, the level holders captured
 * before editing, and the master's level codes gathered once when the context is created through
 * the of factory.
 */
package pl.dormezo.mpp.mp.service.parameter.alias;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.lang.NonNull;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelHolder;

public class AliasUpdateVisitorContext {

	@NonNull
	private final ParameterDto masterDto;
	@NonNull
	private final List<ParameterLevelHolder> levelCodesBeforeEdit;
	@NonNull
	private final Set<String> masterLevelsCodes;

	private AliasUpdateVisitorContext(ParameterDto masterDto, List<ParameterLevelHolder> levelCodesBeforeEdit) {
		this.masterDto = masterDto;
		this.levelCodesBeforeEdit = levelCodesBeforeEdit;

		// The code set is filled only here, so duplicate codes collapse into one entry and later
		// changes to the master's levels are not seen.
		masterLevelsCodes = new HashSet<>();
		this.masterDto
				.getAllLevels()
				.forEach(level -> masterLevelsCodes.add(level.getCode()));
	}

	public static AliasUpdateVisitorContext of(@NonNull ParameterDto masterDto,
											   @NonNull List<ParameterLevelHolder> levelCodesBeforeEdit) {
		return new AliasUpdateVisitorContext(masterDto, levelCodesBeforeEdit);
	}

	@NonNull
	public ParameterDto getMasterDto() {
		return masterDto;
	}

	@NonNull
	public List<ParameterLevelHolder> getLevelCodesBeforeEdit() {
		return levelCodesBeforeEdit;
	}

	@NonNull
	public Set<String> getMasterLevelsCodes() {
		// Hands out the internal set itself, so a caller's changes alter this context.
		return masterLevelsCodes;
	}
}
