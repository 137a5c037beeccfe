/*
 * When a tag changes, finds the cached parameters and functions that carry it and marks them as
 * changed. Parameter ids go to the SHA-1 recalculation service, and function ids go to a
 * repository call that sets their last-update value. Each element kind is read whole from its
 * cache manager, kept only if it is a head element or belongs to the current work session, then
 * checked for the tag against its categories. update handles parameters before functions, inside
 * one Spring transaction.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.GroupElementHelper;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Service;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionProvider;

@Component
public class ParametrizationTagUpdater {
    private final ParamCacheManager paramCacheManager;
    private final FunctionCacheManager functionCacheManager;
    private final ParamSha1Service paramSha1Service;
    private final FunctionRepository functionRepository;
    /**
     * Supplies the optional current work session id; when it is absent, only head elements can
     * match.
     */
    private final WorkSessionProvider sessionProvider;

    @Transactional
    public void update(final Integer tagId) {
        // A null here switches off the session half of the scope filters, leaving head elements
        // only.
        Integer workSessionId = this.sessionProvider.getWorkSessionId().orElse(null);
        updateParams(tagId, workSessionId);
        updateFunctions(tagId, workSessionId);
    }

    private void updateFunctions(final Integer tagId, final Integer workSessionId) {
        // The full function cache is scanned, so cost grows with the cache size, not with the
        // number of tagged functions.
        Map<Integer, FunctionDto> allFunctionsFromCache = this.functionCacheManager.getAll();
        Set<Integer> functionIds = getAccordingFunctionIds(tagId, workSessionId, allFunctionsFromCache);
        // The whole id set, which may be empty, is passed in a single call.
        functionRepository.setLastUpdateInFunctionWithGivenId(functionIds);
    }

    private Set<Integer> getAccordingFunctionIds(final Integer tagId, final Integer workSessionId,
                                                 final Map<Integer, FunctionDto> allFunctionsFromCache) {
        // The scope filter runs before the tag check, so out-of-scope functions never reach the
        // category lookup.
        return allFunctionsFromCache.values().stream()
                .filter(functionDto -> isInSessionOrIsHeadFunction(workSessionId, functionDto))
                .filter(functionDto -> GroupElementHelper.hasAnyTagsAndContainUpdateTag(tagId,
                        functionDto.getCategories()))
                .map(FunctionDto::getId)
                .collect(Collectors.toSet());
    }

    private boolean isInSessionOrIsHeadFunction(final Integer workSessionId, final FunctionDto functionDto) {
        // Head functions always pass. Otherwise the nonNull guard makes a null session reject the
        // function, e.g. session null and isHead false gives false.
        return functionDto.isHead() ||
                (Objects.nonNull(workSessionId) && workSessionId == functionDto.getSessionId());
    }

    private void updateParams(final Integer tagId, final Integer workSessionId) {
        Map<Integer, ParameterDto> allParametersFromCache = this.paramCacheManager.getAll();
        Set<Integer> parameterIds = getAccordingParameterIds(tagId, workSessionId, allParametersFromCache);
        // Parameters matched by the tag get their SHA-1 recomputed in one batch.
        this.paramSha1Service.calculateAndUpdateParamSha1(parameterIds);
    }

    private Set<Integer> getAccordingParameterIds(final Integer tagId, final Integer workSessionId,
                                                  final Map<Integer, ParameterDto> allParametersFromCache) {
        return allParametersFromCache.values().stream()
                .filter(parameterDto -> isInSessionOrIsHeadParameter(workSessionId, parameterDto))
                .filter(parameterDto -> GroupElementHelper.hasAnyTagsAndContainUpdateTag(tagId,
                        parameterDto.getCategories()))
                .map(ParameterDto::getId)
                .collect(Collectors.toSet());
    }

    private boolean isInSessionOrIsHeadParameter(final Integer workSessionId, final ParameterDto parameterDto) {
        // Same rule as for functions: head parameters always pass, and session ones pass only when
        // a session id is present.
        return parameterDto.isHead() ||
                (Objects.nonNull(workSessionId) && workSessionId == parameterDto.getSessionId());
    }

    /**
     * All five collaborators are set here through constructor injection and never reassigned.
     */
    public ParametrizationTagUpdater(ParamCacheManager paramCacheManager, FunctionCacheManager functionCacheManager, ParamSha1Service paramSha1Service, FunctionRepository functionRepository, WorkSessionProvider sessionProvider) {
        this.paramCacheManager = paramCacheManager;
        this.functionCacheManager = functionCacheManager;
        this.paramSha1Service = paramSha1Service;
        this.functionRepository = functionRepository;
        this.sessionProvider = sessionProvider;
    }
}
