/*
 * Base class for services that list parameterisable group elements. It merges the elements pending
 * in the current work session with the head elements of every code group held by the cache
 * manager. getAll puts session elements first and heads after them. When session elements are
 * included, any head that the session already covers is filtered out, so an item does not appear
 * in both forms. The work session comes from the work session service and its cached Session from
 * the cache manager. Subclasses decide which session elements are returned and how membership is
 * matched by code and region version.
 */
package pl.dormezo.mpp.mp.service.parameterization;

import javax.validation.constraints.NotNull;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.manager.ParameterizationCacheManager;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

public abstract class AbstractParameterizationServiceImpl<T extends Parameterisable & GroupElement, S extends CodeGroup<T>>
        implements ParameterizationService<T> {

    private final WorkSessionService workSessionService;
    private final ParameterizationCacheManager<S> cacheManager;

    protected AbstractParameterizationServiceImpl(WorkSessionService workSessionService,
                                                  ParameterizationCacheManager<S> cacheManager) {
        this.workSessionService = workSessionService;
        this.cacheManager = cacheManager;
    }

    @Override
    @NotNull
    public Stream<T> getAllHeads(boolean includeSession) {
        // With includeSession true this returns session elements plus the heads they do not
        // shadow. With false it returns the plain heads of every group.
        return getAll(true, includeSession);
    }

    @Override
    @NotNull
    public Stream<T> getAll(boolean includeHeads, boolean includeSession) {
        Stream<T> result = Stream.empty();
        if (includeSession) {
            // Session elements are concatenated first, so they precede heads in the resulting
            // stream.
            result = Stream.concat(result, getSessionParams());
        }

        if (includeHeads) {
            // includeSession also switches the shadow filter. For example, includeHeads=true and
            // includeSession=false gives every head unfiltered, while both true gives session
            // elements plus only the heads not found in the session.
            result = Stream.concat(result, getAllHeadsParams(includeSession));
        }
        return result;
    }

    private Stream<T> getSessionParams() {
        return getSession().map(this::getSessionElementsToUpdate).orElse(Stream.empty());
    }

    private Stream<T> getAllHeadsParams(boolean excludeParamsFromCurrentSession) {
        Predicate<T> passAllFilter = param -> true;
        // When there is no current session, the filter falls back to passing every head, so
        // nothing is excluded.
        Predicate<T> paramIsNotInSessionFilter = getSession().map(x -> (Predicate<T>) parameter -> !isInSession(parameter, x)).orElse(passAllFilter);

        return cacheManager.getCodeGroups().stream()
                .flatMap(input -> input.getHeads().stream())
                .filter(excludeParamsFromCurrentSession ? paramIsNotInSessionFilter : passAllFilter);
    }

    private boolean isInSession(@NotNull T parameter, @NotNull Session session) {
        String code = parameter.getCode();
        String version = parameter.getRegionVersionNumber();
        return isInSession(code, version, session);
    }

    // utils

    private Optional<Session> getSession() {
        // A null work session or a missing cached session gives an empty Optional. Callers then
        // yield no session elements and apply no filtering.
        return Optional.ofNullable(workSessionService.getWorkSession(false))
                .map(ws -> cacheManager.getSession(ws.getId()));
    }

    // to implement

    public abstract Stream<T> getSessionElementsToUpdate(@NotNull Session session);

    public abstract boolean isInSession(@NotNull String code,
                                        String version,
                                        @NotNull Session session);
}
