package pl.dormezo.mpp.mp.service.tag.param;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Tag-based access checks and category reactivation for parameters.
 */
public interface ParamTagService {

    boolean hasReadAccess(List<Integer> ids);

    boolean hasWriteAccess(List<Integer> ids);

    void activate(ParameterDto parameter);
}
