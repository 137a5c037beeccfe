/*
 * Turns raw global search hits into display DTOs for the UI. resolveEntry picks a private resolver
 * by the hit's category, and each resolver then switches on the matched element. It casts the
 * wrapped entry object to the type that element implies, builds an EntryNameWrapper and a
 * found-value string, and passes them with the match count to createEntryDto. Some display names
 * need a service call: matrix cells read the parameter from ParamCacheManager, domain element
 * codes ask DomainElementService for a full path, and context attributes fetch their containing
 * type. Unknown category or element pairs throw, and matrix cells whose parameter cannot be found
 * yield null instead of a DTO.
 */
package pl.dormezo.mpp.ui.search.global;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import io.oblevik.runtime.model.DomainAttribute;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil;

/**
 * Resolves search entries.
 */
@Component
class GlobalSearchEntryResolver {

    private static final Logger log = LoggerFactory.getLogger(GlobalSearchEntryResolver.class);

    /**
     * Used only for matrix-cell hits, to turn the parameter id stored on the entry into a
     * ParameterDto for its name.
     */
    private final ParamCacheManager paramCacheManager;
    /**
     * Used only for domain element code hits, to build the full path shown as the entry name.
     */
    private final DomainElementService domainElementService;
    /**
     * Used only for context attribute hits, to look up the containing type whose name goes into
     * the entry name.
     */
    private final ContextTypesDefinitionService sandboxService;

    /**
     * Instantiates new global search entry resolver.
     *
     * @param paramCacheManager     the param cache manager
     * @param domainElementService  the domain element service
     * @param sandboxService        the sandbox service
     */
    @Autowired
    GlobalSearchEntryResolver(ParamCacheManager paramCacheManager, DomainElementService domainElementService, ContextTypesDefinitionService sandboxService) {
        this.paramCacheManager = paramCacheManager;
        this.domainElementService = domainElementService;
        this.sandboxService = sandboxService;
    }

    /**
     * Resolve entry.
     *
     * @param entry the entry
     * @param searchPhrase the search phrase
     * @return the global search entry dto
     */
    GlobalSearchEntryDto resolveEntry(GlobalSearchEntry entry, String searchPhrase) {
        // A null category makes this enum switch throw NullPointerException. The search phrase
        // reaches only the function resolver, which needs it to cut the body snippet.
        switch (entry.getCategory()) {
            case PARAMETER:
                return resolveParameterEntry(entry);
            case PARAMETER_MATRIX:
                return resolveParameterMatrixEntry(entry);
            case FUNCTION:
                return resolveFunctionEntry(entry, searchPhrase);
            case DOMAIN:
                return resolveDomainEntry(entry);
            case CONTEXT:
                return resolveContextEntry(entry);
            default:
                throw new IllegalArgumentException("not supported category:" + entry.getCategory());
        }
    }

    private GlobalSearchEntryDto resolveParameterEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter entry:{}", entry);
        // Read before the switch and possibly null; createEntryDto takes an int, so a null count
        // fails with NullPointerException when unboxed.
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case PARAMETER_CODE:
            case PARAMETER_DESCRIPTION:
                // The cast assumes the search produced a ParameterDto for these two elements; any
                // other object type throws ClassCastException here.
                ParameterDto parameter = (ParameterDto) entry.getEntry();
                return createEntryDto(GlobalSearchCategory.PARAMETER, element, new GlobalSearchEntryDto.EntryNameWrapper(parameter.getName(), element) , matchesCount, getFoundValueFromParameter(parameter, element));
            case PARAMETER_LEVEL_CODE:
            case PARAMETER_LEVEL_SOURCE:
                ParameterLevelDto parameterLevel = (ParameterLevelDto) entry.getEntry();
                // Level hits take their display name from the PARAMETER_CODE additional info read
                // as a String, whereas matrix hits read the same key as an Integer id.
                return createEntryDto(GlobalSearchCategory.PARAMETER, element, new GlobalSearchEntryDto.EntryNameWrapper((String)entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE), element),
                        matchesCount, getFoundValueFromParameterLevel(parameterLevel, element));
            default:
                throw new UnsupportedOperationException(getUnsupportedElementOperationMessage(GlobalSearchCategory.PARAMETER, element));
        }
    }

    private String getFoundValueFromParameter(ParameterDto parameter, GlobalSearchElement element) {
        // Any element other than PARAMETER_CODE yields the description; callers pass only the two
        // parameter elements.
        return element == GlobalSearchElement.PARAMETER_CODE ? parameter.getCode() : parameter.getDescription();
    }

    private String getFoundValueFromParameterLevel(ParameterLevelDto parameterLevel, GlobalSearchElement element) {
        if (GlobalSearchElement.PARAMETER_LEVEL_CODE == element) {
            return parameterLevel.getCode();
        }
        // Reaching this point means the element is PARAMETER_LEVEL_SOURCE, which requires the
        // level to be an InputLevelDto, otherwise the cast throws.
        InputLevelDto inputLevel = (InputLevelDto) parameterLevel;
        // Shows the level creator when the level is flagged as its source, and the plain source
        // otherwise.
        return inputLevel.isSourceLevelCreator() ? inputLevel.getLevelCreator() : inputLevel.getSource();
    }

    private GlobalSearchEntryDto resolveParameterMatrixEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter matrix entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case PARAMETER_MATRIX_CELL_VALUE:
                ParameterEntryDto parameterEntry = (ParameterEntryDto) entry.getEntry();
                // The PARAMETER_CODE key holds the parameter id as an Integer for matrix cells.
                Integer parameterId = (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE);
                // A missing id or parameter is logged and returns null rather than throwing, so
                // callers must tolerate a null DTO.
                if (parameterId == null) {
                    log.error("received parameter level entry without parameter");
                    return null;
                }
                ParameterDto parameter = paramCacheManager.get(parameterId);
                if (parameter == null) {
                    log.error("there is no parameter with id:{}", parameterId);
                    return null;
                }
                // The value is the cell's levels rendered by Arrays.toString; for levels {"A",
                // "B"} it shows "[A, B]".
                return createEntryDto(GlobalSearchCategory.PARAMETER_MATRIX, element, new GlobalSearchEntryDto.EntryNameWrapper(parameter.getName(), parameterId, element),
                        matchesCount, Arrays.toString(parameterEntry.getLevels()));
            default:
                throw new UnsupportedOperationException(getUnsupportedElementOperationMessage(GlobalSearchCategory.PARAMETER_MATRIX, element));
        }
    }

    private GlobalSearchEntryDto resolveFunctionEntry(GlobalSearchEntry entry, String searchPhrase) {
        log.trace("resolving function entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        // The cast happens before the switch, so an entry that is not a FunctionDto throws
        // ClassCastException even for an unsupported element.
        FunctionDto function = (FunctionDto) entry.getEntry();
        switch (element) {
            case FUNCTION_CODE:
                return createEntryDto(GlobalSearchCategory.FUNCTION, element, new GlobalSearchEntryDto.EntryNameWrapper(function.getName(), element), matchesCount, function.getCode());
            case FUNCTION_BODY:
                return createEntryDto(GlobalSearchCategory.FUNCTION, element, new GlobalSearchEntryDto.EntryNameWrapper(function.getName(), element),
                        matchesCount, getCutToSearchPhraseFunctionBody(function, searchPhrase));
            default:
                throw new UnsupportedOperationException(getUnsupportedElementOperationMessage(GlobalSearchCategory.FUNCTION, element));
        }
    }

    private String getCutToSearchPhraseFunctionBody(FunctionDto function, String searchPhrase) {
        // Hands the cut of the implementation body around the phrase to
        // GlobalSearchUtil.cutMatchedPart with the fixed argument 130; changing it changes every
        // function-body snippet.
        return GlobalSearchUtil.cutMatchedPart(function.getImpl().body(), searchPhrase, 130);
    }

    private GlobalSearchEntryDto resolveDomainEntry(GlobalSearchEntry entry) {
        log.trace("resolving domain entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case DOMAIN_ATTRIBUTE_VALUE:
                DomainAttribute domainAttribute = (DomainAttribute) entry.getEntry();
                // The name pairs the attribute code with the owning domain object's path, and the
                // value shown is the attribute's raw value.
                return createEntryDto(GlobalSearchCategory.DOMAIN, element, new GlobalSearchEntryDto.EntryNameWrapper(domainAttribute.getCode(), domainAttribute.getDomainObject().getPath(), element),
                        matchesCount, domainAttribute.getRawValue());
            case DOMAIN_ELEMENT_CODE:
                DomainElementBasicDto domainElement = (DomainElementBasicDto) entry.getEntry();
                // One service call per hit to build the element's full path, passing false as the
                // flag.
                String fullPathToElement = domainElementService.getFullPathToElement(domainElement.getId(), false);
                return createEntryDto(GlobalSearchCategory.DOMAIN, element, new GlobalSearchEntryDto.EntryNameWrapper(fullPathToElement, element),
                        matchesCount, domainElement.getCode());
            default:
                throw new UnsupportedOperationException(getUnsupportedElementOperationMessage(GlobalSearchCategory.DOMAIN, element));
        }
    }

    private GlobalSearchEntryDto resolveContextEntry(GlobalSearchEntry entry) {
        log.trace("resolving context entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case CONTEXT_TYPE_NAME:
                ContextTypeDto sandboxType = (ContextTypeDto) entry.getEntry();
                // For type hits the display name and the found value are the same type name.
                return createEntryDto(GlobalSearchCategory.CONTEXT, element, new GlobalSearchEntryDto.EntryNameWrapper(sandboxType.getName(), element), matchesCount, sandboxType.getName());
            case CONTEXT_ATTRIBUTE_NAME:
                ContextAttributeDto sandboxAttribute = (ContextAttributeDto) entry.getEntry();
                // The containing type is fetched by id for its name; if the lookup returns null,
                // the getName call below throws NullPointerException.
                ContextTypeDto type = sandboxService.getTypeById(sandboxAttribute.getContainingTypeId());
                return createEntryDto(GlobalSearchCategory.CONTEXT, element, new GlobalSearchEntryDto.EntryNameWrapper(sandboxAttribute.getName(), type.getName(), element), matchesCount, sandboxAttribute.getName());
            default:
                throw new UnsupportedOperationException(getUnsupportedElementOperationMessage(GlobalSearchCategory.CONTEXT, element));
        }
    }

    /**
     * Single point where every resolved DTO is built and trace-logged.
     */
    private GlobalSearchEntryDto createEntryDto(GlobalSearchCategory category, GlobalSearchElement element, GlobalSearchEntryDto.EntryNameWrapper name, int matchesCount, String value) {
        GlobalSearchEntryDto entryDto = new GlobalSearchEntryDto(category, element, name, matchesCount, value);
        log.trace("resolved entry:{}", entryDto);
        return entryDto;
    }

    /**
     * Produces messages such as "unsupported element:FUNCTION_BODY for category:DOMAIN".
     */
    private String getUnsupportedElementOperationMessage(GlobalSearchCategory category, GlobalSearchElement element) {
        return "unsupported element:" + element + " for category:" + category;
    }

    /**
     * Returns null when the entry carries no MATCHES_COUNT info; a value of another type throws
     * ClassCastException.
     */
    private Integer getMatchesCount(GlobalSearchEntry entry) {
        return (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT);
    }
}
