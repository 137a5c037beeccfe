/*
 * Declares the lookups a global search draws on. Most getters return catalogs of parameters,
 * functions, flows, context types, domain attributes and domain elements, mostly scoped by a
 * profile code and for some by a full-search flag. Context attributes are instead picked by type
 * id, and domain attributes also take a set of profiles.
 */
package pl.dormezo.mpp.mp.search.global;

import io.oblevik.runtime.model.DomainAttribute;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;

public interface GlobalSearchFacade {

    Collection<ParameterDto> getAllParams(boolean fullSearch, String profileCode);

    Collection<FunctionDto> getAllFunctions(boolean fullSearch, String profileCode);

    Collection<FunctionDto> getAllFlows(boolean fullSearch, String profileCode);

    Collection<ContextTypeDto> getAllContextTypes(String currentProfileCode);

    Collection<ContextAttributeDto> getAllContextAttributes(int typeId);

    Collection<DomainAttribute> getAllDomainAttributes(Set<String> profiles, String currentProfileCode);

    Collection<DomainElementBasicDto> getAllDomainElements(String currentProfileCode);

    /**
     * Unlike the catalog getters, this returns data rows. It takes search criteria, a matrix
     * search mode and a like-matching flag in place of a profile code.
     */
    Collection<ParameterEntryDto> findParameterEntries(GlobalSearchCriteria searchCriteria,
                                                       ParameterMatrixSearchMode searchMode, boolean likeSearch);
}
