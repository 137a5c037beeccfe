package pl.dormezo.mpp.integration.service.function;

import java.util.Collection;

import pl.dormezo.mpp.integration.model.function.GetFunctionDto;

public interface FunctionApiService {

    /**
     * Unknown ids are skipped.
     */
    Collection<GetFunctionDto> getFunctions(Collection<Integer> ids);

    /**
     * Every function of the current profile visible to the current user.
     */
    Collection<GetFunctionDto> getAllFunctions();
}
