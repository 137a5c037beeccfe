package pl.dormezo.mpp.integration.service.push;

import java.util.Collection;

import pl.dormezo.mpp.integration.model.plugin.PushDto;
import pl.dormezo.mpp.integration.model.plugin.PushResponseDto;

public interface PushService {

    /**
     * Applies the operations in the current user's work session, one response per operation.
     */
    Collection<PushResponseDto> addElementsToWorkSession(Collection<PushDto> operations);
}
