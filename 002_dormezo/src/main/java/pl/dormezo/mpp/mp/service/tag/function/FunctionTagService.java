package pl.dormezo.mpp.mp.service.tag.function;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Tag-based access checks and category reactivation for functions.
 */
public interface FunctionTagService {

    boolean hasWriteAccess(List<Integer> functionIds);

    boolean hasReadAccess(List<Integer> functionIds);

    void activate(FunctionDto function);

}
