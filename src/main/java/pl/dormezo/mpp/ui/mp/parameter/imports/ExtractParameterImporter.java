/*
 * Supplies the current side of a parameter extract comparison. The constructor counts the
 * parameters matching the filter in the profile, and getShaForCurrentList loads each match's
 * extract into the superclass maps. It reports progress per code and stops early once the import
 * status is interrupted.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.ui.Messages;

public class ExtractParameterImporter extends AbstractExtractImporter {
	private final ParamFilter filter;
	private final ParameterManager parameterManager;
	private final MpService mpService;
	private final String profileCode;

	public ExtractParameterImporter(String uploadedFilename, String profileCode, ParamFilter filter, ParameterManager parameterManager,
			MpService mpService, ImportResultHandler handler) {
		super(uploadedFilename, handler);
		this.filter = filter;
		this.mpService = mpService;
		this.parameterManager = parameterManager;
		this.profileCode = profileCode;
		// The count comes from a separate query from the one getShaForCurrentList runs.
		howManyParameters = mpService.countParameters(filter, profileCode);
	}

	@Override
	protected void getShaForCurrentList() {
		stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.parameter");
		// One page of size Integer.MAX_VALUE fetches every match in a single call.
		for(ParameterDto parameterDto : mpService.findParameters(filter,
				PageRequest.of(0, Integer.MAX_VALUE), profileCode)) {
			updateImportStatus(parameterDto.getCode(), 0);
			currentParameters.put(parameterDto.getCode(), parameterManager.getParameterExtract(parameterDto.getId()));
			allParametersCodes.add(parameterDto.getCode());
			// Checked after the parameter is stored, so the parameter being processed when the
			// interruption arrives is kept.
			if(importStatus.isInterrupted()) return;
		}
	}

}
