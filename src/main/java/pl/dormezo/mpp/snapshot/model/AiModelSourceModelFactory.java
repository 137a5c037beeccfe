/*
 * Copies the file name and upload date from an AI model source DTO into the runtime snapshot
 * model, and back again. The upload date passes through DateUtil in each direction, and toDto
 * takes the parameter and content bytes from its caller.
 */
package pl.dormezo.mpp.snapshot.model;

import io.oblevik.runtime.core.datasource.snapshot.parameter.AiModelSourceModel;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;
import pl.dormezo.mpp.utils.DateUtil;

public class AiModelSourceModelFactory {

	public static AiModelSourceModel toModel(AiModelSourceDto dto) {
		AiModelSourceModel result = new AiModelSourceModel();
		result.setFileName(dto.fileName());
		result.setUploadDate(DateUtil.convertToDate(dto.uploadDate()));
		return result;
	}

	/**
	 * The content bytes and parameter are passed straight into the DTO unchanged.
	 */
	public static AiModelSourceDto toDto(AiModelSourceModel model, byte[] modelContent, ParameterDto parameterDto) {
		return new AiModelSourceDto(parameterDto,
						model.getFileName(),
						DateUtil.convertToLocalDateTime(model.getUploadDate()),
						modelContent);
	}
}
