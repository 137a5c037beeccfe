package pl.dormezo.mpp.mp.service;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * See the doc in {@link FunctionManager}.
 * In this interface there are only the most primitive crud operations on {@link pl.dormezo.mpp.domain.mp.Function}.
 */
public interface FunctionCrudService {

    /**
     * Makes a session function the head and removes head status from the previous head of its
     * region version.
     */
    void publishFunction(int functionId);

    FunctionDto createOrUpdateFunction(@NotNull FunctionDto dto, String currentProfileCode, boolean setDefaultTags);

    boolean isDuplicate(@NotNull String newCode, Integer workSessionId);

}
