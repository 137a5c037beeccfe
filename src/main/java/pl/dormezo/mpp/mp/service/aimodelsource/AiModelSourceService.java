/*
 * Declares saving an AI model source and looking one up by id, returning an empty Optional when
 * none exists.
 */
package pl.dormezo.mpp.mp.service.aimodelsource;

import java.util.Optional;

import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;

public interface AiModelSourceService {
    void updateAiModelSource(AiModelSourceDto aiModelSource);

    Optional<AiModelSourceDto> getAiModelSource(int decisionTableId);
}
