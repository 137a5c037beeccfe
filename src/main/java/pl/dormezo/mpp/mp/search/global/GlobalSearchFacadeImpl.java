/*
 * Serves global search by forwarding each lookup to one collaborator: parameter and function heads
 * or perspective views, context types and attributes from the types-definition service, domain
 * data from the domain cache, and parameter entries from the entry search service. Every lookup
 * but the entry search is handed to the session binder as a lambda, and the method returns what
 * the binder yields. Functions and flows share the same sources and differ only in the type
 * filter. All collaborators arrive through the constructor and are kept in final fields.
 */
package pl.dormezo.mpp.mp.search.global;

import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

/**
 * Every lookup except findParameterEntries runs inside computeWithBoundSession(false, ...). The
 * entry search delegates straight to the entry service.
 */
@Service
public class GlobalSearchFacadeImpl implements GlobalSearchFacade {

    /**
     * Final collaborators set once in the constructor; the field sandboxService holds the
     * context-types definition service.
     */
    private final PerspectiveProvider perspectiveProvider;
    private final DomainCacheService domainCacheService;
    private final ContextTypesDefinitionService sandboxService;
    private final GlobalSearchParameterEntryService parameterEntryService;
    /**
     * Wraps every lookup except the entry search; the boolean passed to it is false in each call
     * here.
     */
    private final WorkSessionBinder sessionBinder;
    private final ParameterizationService<FunctionDto> functionService;
    private final ParameterizationService<ParameterDto> parameterService;

    @Override
    public Collection<ParameterDto> getAllParams(boolean fullSearch, String profileCode) {
        // Returns whatever the binder yields for this lambda; the lambda itself chooses between
        // the full head list and the profile view.
        return sessionBinder.computeWithBoundSession(false, () -> {
            if (fullSearch) {
                // With fullSearch, all heads come from the parameterization service and
                // profileCode is ignored. Otherwise the profile's perspective view is returned.
                return parameterService.getAllHeads(true).collect(Collectors.toList());
            } else {
                return perspectiveProvider.getParameterView(profileCode);
            }
        });
    }

    @Override
    public Collection<FunctionDto> getAllFunctions(boolean fullSearch, String profileCode) {
        // Taken once before the branch, so both filters test against the same set of type names.
        return sessionBinder.computeWithBoundSession(false, () -> {
            // Only functions whose type is in the standard set are kept. Flows are selected
            // separately by getAllFlows through the FLOW type.
            Set<String> standardFunctions = FunctionType.standardFunctions();
            if (fullSearch) {
                // The fullSearch branch returns a mutable list from Collectors.toList, but the
                // view branch returns an unmodifiable list from Stream.toList. Callers must not
                // modify the result.
                return functionService.getAllHeads(true)
                        .filter(function -> standardFunctions.contains(function.getType()))
                        .collect(Collectors.toList());
            } else {
                // Filters the profile view with the same test as the fullSearch branch, so both
                // branches keep the same function types.
                return perspectiveProvider.getFunctionView(profileCode)
                        .stream()
                        .filter(function -> standardFunctions.contains(function.getType()))
                        .toList();
            }
        });
    }

    @Override
    public Collection<FunctionDto> getAllFlows(boolean fullSearch, String profileCode) {
        // Mirrors getAllFunctions with FLOW.isEqualTo as the filter instead of the standard set;
        // the same list-mutability split applies to its two branches.
        return sessionBinder.computeWithBoundSession(false, () -> {
            if (fullSearch) {
                // As in the other lookups, fullSearch ignores profileCode.
                return functionService.getAllHeads(true)
                        .filter(function -> FunctionType.FLOW.isEqualTo(function.getType()))
                        .collect(Collectors.toList());
            } else {
                return perspectiveProvider.getFunctionView(profileCode)
                        .stream()
                        .filter(function -> FunctionType.FLOW.isEqualTo(function.getType()))
                        .toList();
            }
        });
    }

    @Override
    public Collection<ContextTypeDto> getAllContextTypes(String currentProfileCode) {
        // Context types are read per profile, whereas context attributes below are read by type id
        // alone.
        return sessionBinder.computeWithBoundSession(false, () ->
                sandboxService.getAllTypes(currentProfileCode));
    }

    @Override
    public Collection<ContextAttributeDto> getAllContextAttributes(int typeId) {
        return sessionBinder.computeWithBoundSession(false, () ->
                sandboxService.getAllAttributes(typeId));
    }

    @Override
    public Collection<DomainAttribute> getAllDomainAttributes(Set<String> profiles, String currentProfileCode) {
        // Both the profile set and the current profile code are passed on; how they combine is
        // decided by the domain cache service.
        return sessionBinder.computeWithBoundSession(false, () ->
                domainCacheService.findAllAttributesWithTypeDefaults(profiles, currentProfileCode));
    }

    @Override
    public Collection<DomainElementBasicDto> getAllDomainElements(String currentProfileCode) {
        // Only the current profile code is passed on.
        return sessionBinder.computeWithBoundSession(false, () ->
                domainCacheService.findAllElements(currentProfileCode));
    }

    @Override
    public Collection<ParameterEntryDto> findParameterEntries(GlobalSearchCriteria searchCriteria,
                                                              ParameterMatrixSearchMode searchMode,
                                                              boolean likeSearch) {
        // Each search mode's query is capped at 1000 entries.
        int queryLimit = 1000;
        // The switch is an expression, so every mode must yield a collection or throw; each mode
        // calls one entry-service query with the same criteria, likeSearch flag and limit.
        return switch (searchMode) {
            case HISTORIC -> parameterEntryService.findInHistoricEntries(searchCriteria, likeSearch,
                    queryLimit);
            case CURRENT_VIEW -> parameterEntryService.findInCurrentViewEntries(searchCriteria, likeSearch,
                    queryLimit);
            case FULL -> parameterEntryService.findInAllEntries(searchCriteria, likeSearch,
                    queryLimit);
            // Reachable only if a search mode constant is added without a case here.
            default -> throw new UnsupportedOperationException("unsupported search mode:" + searchMode);
        };
    }

    /**
     * Plain constructor injection: each argument is stored as-is in its final field and none is
     * checked for null, so a missing collaborator shows up only when its lookup runs.
     */
    public GlobalSearchFacadeImpl(PerspectiveProvider perspectiveProvider, DomainCacheService domainCacheService,
                                  ContextTypesDefinitionService sandboxService,
                                  GlobalSearchParameterEntryService parameterEntryService,
                                  WorkSessionBinder sessionBinder,
                                  ParameterizationService<FunctionDto> functionService,
                                  ParameterizationService<ParameterDto> parameterService) {
        this.perspectiveProvider = perspectiveProvider;
        this.domainCacheService = domainCacheService;
        this.sandboxService = sandboxService;
        this.parameterEntryService = parameterEntryService;
        this.sessionBinder = sessionBinder;
        this.functionService = functionService;
        this.parameterService = parameterService;
    }
}
