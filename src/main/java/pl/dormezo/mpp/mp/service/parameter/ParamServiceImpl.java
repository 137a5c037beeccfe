/*
 * Spring service that plugs parameter-specific session queries into the shared parameterization
 * service, which gets the work session service and the parameter cache manager through its
 * constructor.
 */
package pl.dormezo.mpp.mp.service.parameter;

import javax.validation.constraints.NotNull;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.service.parameterization.AbstractParameterizationServiceImpl;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class ParamServiceImpl extends AbstractParameterizationServiceImpl<ParameterDto, ParameterGroup> {

    @Autowired
    ParamServiceImpl(ParamCacheManager pcm, WorkSessionService workSessionService) {
        super(workSessionService, pcm);
    }

    @Override
    public Stream<ParameterDto> getSessionElementsToUpdate(@NotNull Session session) {
        // Draws only from the session's update list, while isInSession also counts deletions.
        return session.getParamsToUpdate().stream();
    }

    @Override
    public boolean isInSession(@NotNull String code, String version, @NotNull Session session) {
        // A code and version pair counts as in the session when it is marked for update or for
        // deletion.
        return session.isParamMarkedToUpdate(code, version) || session.isParamMarkedToDelete(code, version);
    }
}
