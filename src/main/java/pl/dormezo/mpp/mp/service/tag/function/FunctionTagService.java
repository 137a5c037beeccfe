/*
 * Callers check read or write rights either by function ids, whose tags FunctionTagServiceImpl
 * loads in chunks of 1000, or by tags or a function directly.
 */
package pl.dormezo.mpp.mp.service.tag.function;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Tag-based access checks and category reactivation for functions.
 */
public interface FunctionTagService {

    /**
     * An empty id list yields false in FunctionTagServiceImpl.
     */
    boolean hasWriteAccess(List<Integer> functionIds);

    boolean hasReadAccess(List<Integer> functionIds);

    boolean hasReadAccess(FunctionDto function);

    boolean hasWriteAccess(Collection<TagDto> tags);

    Optional<TagDto> findDefaultTagForNewFunction(String profileCode);

    void activate(FunctionDto function);

}
