/*
 * Upserts and reads AI model sources through the repository, keyed by parameter id. An update
 * first looks for a stored source with the DTO's parameter id. It then either changes that entity
 * in place or builds a new one through the converter, and saves the result in one transaction. The
 * read-only lookup converts a found entity back to a DTO.
 */
package pl.dormezo.mpp.mp.service.aimodelsource;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.AiModelSource;
import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;
import pl.dormezo.mpp.mp.dao.AiModelSourceRepository;
import pl.dormezo.mpp.mp.service.converter.AiModelSourceConverter;

@Service("AiModelSourceService")
public class AiModelSourceServiceImpl implements AiModelSourceService {
    private final AiModelSourceRepository repository;
    private final AiModelSourceConverter converter;

    @Override
    @Transactional
    public void updateAiModelSource(AiModelSourceDto dto) {
        Optional<AiModelSource> existingAiModelSource = repository.findByParameterId(dto.parameter().getId());
        // A found entity keeps its existing parameter link; only file name, upload date and model
        // are overwritten.
        var toSave = existingAiModelSource.map(aiModelSource -> updateAiModelSource(aiModelSource, dto))
                .orElseGet(() -> createAiModelSource(dto));
        repository.save(toSave);
    }

    private AiModelSource updateAiModelSource(AiModelSource aiModelSource, AiModelSourceDto dto) {
        aiModelSource.setFileName(dto.fileName());
        aiModelSource.setUploadDate(dto.uploadDate());
        aiModelSource.setModel(dto.model());
        return aiModelSource;
    }

    private AiModelSource createAiModelSource(AiModelSourceDto dto) {
        var aiModelSource = converter.toModel(dto);
        // Sets the parameter id from the DTO, the same id used for the lookup, so the new record
        // is bound to that parameter.
        aiModelSource.getParameter().setId(dto.parameter().getId());
        return aiModelSource;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<AiModelSourceDto> getAiModelSource(int decisionTableId) {
        // The argument is matched against the parameter id; an empty Optional means nothing is
        // stored for it.
        return repository.findByParameterId(decisionTableId)
                .map(converter::toDto);
    }

    public AiModelSourceServiceImpl(AiModelSourceRepository repository, AiModelSourceConverter converter) {
        this.repository = repository;
        this.converter = converter;
    }
}
