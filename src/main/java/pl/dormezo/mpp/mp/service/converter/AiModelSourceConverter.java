/*
 * Maps between the AI model source entity and its DTO, copying file name, upload date and model
 * field by field. The nested parameter is handed to the injected parameter converter in both
 * directions.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.AiModelSource;
import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;

@Component
public class AiModelSourceConverter extends AbstractModelConverter<AiModelSource, AiModelSourceDto> {
    private final ParameterConverter parameterConverter;

    @Override
    public AiModelSourceDto toDto(AiModelSource aiModelSource) {
        return new AiModelSourceDto(
                parameterConverter.toDto(aiModelSource.getParameter()),
                aiModelSource.getFileName(),
                aiModelSource.getUploadDate(),
                aiModelSource.getModel()
        );
    }

    @Override
    public AiModelSource toModel(AiModelSourceDto dto) {
        // Each call builds a new entity and looks nothing up, so updating a stored row is left to
        // callers, as the service does.
        var aiModelSource = new AiModelSource();
        aiModelSource.setParameter(parameterConverter.toModel(dto.parameter()));
        aiModelSource.setFileName(dto.fileName());
        aiModelSource.setUploadDate(dto.uploadDate());
        aiModelSource.setModel(dto.model());
        return aiModelSource;
    }

    public AiModelSourceConverter(ParameterConverter parameterConverter) {
        this.parameterConverter = parameterConverter;
    }
}
