/*
 * Callers check rights either by parameter ids, whose tags ParamTagServiceImpl loads in chunks of
 * 1000, or by tags or a single parameter, which only has a write check.
 */
package pl.dormezo.mpp.mp.service.tag.param;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Tag-based access checks and category reactivation for parameters.
 */
public interface ParamTagService {

    /**
     * An empty id list yields false in ParamTagServiceImpl.
     */
    boolean hasReadAccess(List<Integer> ids);

    boolean hasWriteAccess(List<Integer> ids);

    boolean hasWriteAccess(Collection<TagDto> tags);

    boolean hasWriteAccess(ParameterDto parameter);

    Optional<TagDto> findDefaultTagForNewParameter(String profileCode);

    void activate(ParameterDto parameter);
}
