/*
 * Function-specific binding of the generic parameterization service over FunctionDto and
 * FunctionGroup. It tells the base class which session functions await update, and whether a
 * code/version pair is pending in a session. Both answers delegate to Session. The work session
 * service and function cache manager go straight to the base constructor.
 */
package pl.dormezo.mpp.mp.service.function;

import javax.validation.constraints.NotNull;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.service.parameterization.AbstractParameterizationServiceImpl;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class FunctionServiceImpl extends AbstractParameterizationServiceImpl<FunctionDto, FunctionGroup> {

    @Autowired
    FunctionServiceImpl(WorkSessionService workSessionService, FunctionCacheManager fcm) {
        super(workSessionService, fcm);
    }

    @Override
    public Stream<FunctionDto> getSessionElementsToUpdate(@NotNull Session session) {
        // The stream is taken from the session's functions marked for update only; pending
        // deletions are not included.
        return session.getFunctionsToUpdate().stream();
    }

    @Override
    public boolean isInSession(@NotNull String code, String version, @NotNull Session session) {
        // A code/version pair counts as in the session if it is marked for update or for delete.
        // The update check short-circuits the delete check.
        return session.isFunctionMarkedToUpdate(code, version) || session
                .isFunctionMarkedToDelete(code, version);
    }

}
