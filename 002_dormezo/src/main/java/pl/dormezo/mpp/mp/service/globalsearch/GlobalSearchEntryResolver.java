/*
 * Turns a raw global search hit into a GlobalSearchEntryDto for display. resolveEntry switches on
 * the hit's category and hands it to one per-category resolver. That resolver casts the carried
 * entry object to the type the category holds, picks a display name and a found value by the hit's
 * element, and builds the DTO through createEntryDto. Every resolver reads the matches count from
 * the hit's additional info. Some resolvers look up extra data: the parameter cache for matrix
 * cells, the domain element service for element paths, and the context types service for an
 * attribute's containing type.
 */
package pl.dormezo.mpp.mp.service.globalsearch;

import io.oblevik.runtime.model.DomainAttribute;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto.EntryNameWrapper;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.globalsearch.util.GlobalSearchUtil;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;

@Component
@AllArgsConstructor
@Slf4j
public class GlobalSearchEntryResolver {

    /**
     * Total size of the body excerpt; getCutToSearchPhraseFunctionBody passes half of it, 130, to
     * GlobalSearchUtil.cutMatchedPart.
     */
    private static final int CUT_CHARS_NUMBER = 130 + 130;

    /**
     * Looked up by parameter id when a matrix cell hit needs its parameter's name.
     */
    private final ParamCacheManager paramCacheManager;
    /**
     * Supplies the full path shown as the name of domain element code and tag hits.
     */
    private final DomainElementService domainElementService;
    /**
     * Looked up by containing type id so that context attribute hits can show their type's name.
     */
    private final ContextTypesDefinitionService sandboxService;

    /**
     * Dispatches on category only; each resolver checks the element itself and throws
     * UnsupportedOperationException for an element outside its category. Only function and flow
     * hits use the search phrase, to cut their body excerpt. The result can be null for a matrix
     * cell whose parameter can't be found.
     */
    public GlobalSearchEntryDto resolveEntry(GlobalSearchEntry entry, String searchPhrase) {
        GlobalSearchEntryDto dto;
        switch (entry.getCategory()) {
            case PARAMETER:
                dto = resolveParameterEntry(entry);
                break;
            case PARAMETER_MATRIX:
                dto = resolveParameterMatrixEntry(entry);
                break;
            case FUNCTION:
                dto = resolveFunctionEntry(entry, searchPhrase);
                break;
            case FLOW:
                dto = resolveFlowEntry(entry, searchPhrase);
                break;
            case DOMAIN:
                dto = resolveDomainEntry(entry);
                break;
            case CONTEXT:
                dto = resolveContextEntry(entry);
                break;
            // Reached only by a category with no case above.
            default:
                throw new IncompatibleClassChangeError();
        }
        return dto;
    }

    /**
     * Code, description and tag hits carry the ParameterDto itself. Level code and level source
     * hits carry a ParameterLevelDto, so their name comes from the PARAMETER_CODE additional info
     * instead, cast to String.
     */
    private GlobalSearchEntryDto resolveParameterEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter entry:{}", entry);
        var matchesCount = getMatchesCount(entry);
        var element = entry.getElement();
        GlobalSearchEntryDto dto;
        switch (element) {
            case PARAMETER_CODE:
            case PARAMETER_DESCRIPTION:
            case PARAMETER_TAG:
                var parameter = (ParameterDto) entry.getEntry();
                dto = createEntryDto(GlobalSearchCategory.PARAMETER, element,
                        new EntryNameWrapper(parameter.getName()),
                        matchesCount,
                        getFoundValueFromParameter(parameter, element));
                break;
            case PARAMETER_LEVEL_CODE:
            case PARAMETER_LEVEL_SOURCE:
                var parameterLevel = (ParameterLevelDto) entry.getEntry();
                dto = createEntryDto(GlobalSearchCategory.PARAMETER, element,
                        new EntryNameWrapper((String) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE)),
                        matchesCount,
                        getFoundValueFromParameterLevel(parameterLevel, element));
                break;
            default:
                throw new UnsupportedOperationException(
                        getUnsupportedElementOperationMessage(GlobalSearchCategory.PARAMETER, element));
        }
        return dto;
    }

    /**
     * Any element other than PARAMETER_CODE, including PARAMETER_TAG, yields the description.
     */
    private String getFoundValueFromParameter(ParameterDto parameter, GlobalSearchElement element) {
        return element == GlobalSearchElement.PARAMETER_CODE ? parameter.getCode() : parameter.getDescription();
    }

    /**
     * A level code hit returns the level's own code. A source hit returns the level creator when
     * the input level is flagged as sourced from one, and its source otherwise.
     */
    private String getFoundValueFromParameterLevel(ParameterLevelDto parameterLevel, GlobalSearchElement element) {
        if (GlobalSearchElement.PARAMETER_LEVEL_CODE == element) {
            return parameterLevel.getCode();
        }


        // Any non-code element is treated as a source hit, so the level must be an InputLevelDto;
        // any other level type fails here with ClassCastException.
        var inputLevel = (InputLevelDto) parameterLevel;

        return inputLevel.isSourceLevelCreator() ? inputLevel.getLevelCreator() : inputLevel.getSource();
    }

    /**
     * Builds a hit for a matrix cell. The name wrapper carries the parameter's name and its id.
     * The found value is the cell's levels rendered by Arrays.toString, so levels a and b become
     * [a, b].
     */
    private GlobalSearchEntryDto resolveParameterMatrixEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter matrix entry:{}", entry);
        var matchesCount = getMatchesCount(entry);
        var element = entry.getElement();
        switch (element) {
            case PARAMETER_MATRIX_CELL_VALUE:
                var parameterEntry = (ParameterEntryDto) entry.getEntry();
                // For matrix cells PARAMETER_CODE holds the parameter's id, cast to Integer, which
                // then serves as the cache key.
                Integer parameterId = (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE);
                // A missing id, or a parameter absent from the cache, is logged and yields null
                // rather than an exception, so resolveEntry can return null.
                if(parameterId == null) {
                    log.error("received parameter level entry without parameter");
                    return null;
                }
                var parameter = paramCacheManager.get(parameterId);
                if(parameter == null) {
                    log.error("there is no parameter with id:{}", parameterId);
                    return null;
                }
                return createEntryDto(GlobalSearchCategory.PARAMETER_MATRIX, element,
                        new EntryNameWrapper(parameter.getName(), parameterId),
                        matchesCount,
                        Arrays.toString(parameterEntry.getLevels()));
            default:
                throw new UnsupportedOperationException(
                        getUnsupportedElementOperationMessage(GlobalSearchCategory.PARAMETER_MATRIX, element));
        }
    }

    /**
     * Code and tag hits show the function code as the found value. Body hits show an excerpt of
     * the implementation body, cut around the search phrase.
     */
    private GlobalSearchEntryDto resolveFunctionEntry(GlobalSearchEntry entry, String searchPhrase) {
        log.trace("resolving function entry:{}", entry);
        var matchesCount = getMatchesCount(entry);
        var element = entry.getElement();
        var function = (FunctionDto) entry.getEntry();
        GlobalSearchEntryDto dto;
        switch (element) {
            case FUNCTION_CODE:
            case FUNCTION_TAG:
                dto = createEntryDto(GlobalSearchCategory.FUNCTION, element,
                        new EntryNameWrapper(function.getName()),
                        matchesCount,
                        function.getCode());

                break;
            case FUNCTION_BODY:
                dto = createEntryDto(GlobalSearchCategory.FUNCTION, element,
                        new EntryNameWrapper(function.getName()),
                        matchesCount,
                        getCutToSearchPhraseFunctionBody(function, searchPhrase));
                break;
            default:
                throw new UnsupportedOperationException(
                        getUnsupportedElementOperationMessage(GlobalSearchCategory.FUNCTION, element));
        }
        return dto;
    }

    /**
     * Same shape as resolveFunctionEntry: flows are also carried as FunctionDto and use the same
     * body excerpt logic.
     */
    private GlobalSearchEntryDto resolveFlowEntry(GlobalSearchEntry entry, String searchPhrase) {
        log.trace("resolving flow entry:{}", entry);
        var matchesCount = getMatchesCount(entry);
        var element = entry.getElement();
        var flow = (FunctionDto) entry.getEntry();
        GlobalSearchEntryDto dto;
        switch (element) {
            case FLOW_CODE:
            case FLOW_TAG:
                dto = createEntryDto(GlobalSearchCategory.FLOW, element,
                        new EntryNameWrapper(flow.getName()),
                        matchesCount,
                        flow.getCode());

                break;
            case FLOW_BODY:
                dto = createEntryDto(GlobalSearchCategory.FLOW, element,
                        new EntryNameWrapper(flow.getName()),
                        matchesCount,
                        getCutToSearchPhraseFunctionBody(flow, searchPhrase));
                break;
            default:
                throw new UnsupportedOperationException(
                        getUnsupportedElementOperationMessage(GlobalSearchCategory.FLOW, element));
        }
        return dto;
    }

    /**
     * Passes the phrase and half of CUT_CHARS_NUMBER, 130, to cutMatchedPart. The function must
     * have an implementation, since its body is read without a check.
     */
    private String getCutToSearchPhraseFunctionBody(FunctionDto function, String searchPhrase) {
        return GlobalSearchUtil.cutMatchedPart(function.getImpl().body(), searchPhrase, CUT_CHARS_NUMBER / 2);
    }

    /**
     * Domain hits come in two shapes, chosen by element. Attribute code and value hits carry a
     * DomainAttribute, named by its code and its domain object's path. Element code and tag hits
     * carry a DomainElementBasicDto, named by its full path from the domain element service. Any
     * other element throws.
     */
    private GlobalSearchEntryDto resolveDomainEntry(GlobalSearchEntry entry) {
        log.trace("resolving domain entry:{}", entry);
        var matchesCount = getMatchesCount(entry);
        var element = entry.getElement();
        if (isHyperonDomainAttribute(element)) {
            var domainAttribute = (DomainAttribute) entry.getEntry();
            return createEntryDto(GlobalSearchCategory.DOMAIN,
                    element,
                    new EntryNameWrapper(domainAttribute.getCode(), domainAttribute.getDomainObject().getPath()),
                    matchesCount,
                    getRawValueForDomainAttribute(domainAttribute));
        } else if (isDomainElementBasic(element)) {
            var domainElement = (DomainElementBasicDto) entry.getEntry();
            var fullPathToElement = domainElementService.getFullPathToElement(domainElement.getId(), false);
            return createEntryDto(GlobalSearchCategory.DOMAIN,
                    element,
                    new EntryNameWrapper(fullPathToElement),
                    matchesCount,
                    domainElement.getCode());
        }

        throw new UnsupportedOperationException(
                getUnsupportedElementOperationMessage(GlobalSearchCategory.DOMAIN, element));
    }

    /**
     * A null raw value gives null, not a bare prefix. Otherwise the prefix is prepended, so a
     * PARAMETER-typed raw value x becomes $p x.
     */
    private String getRawValueForDomainAttribute(DomainAttribute attribute) {
        var rawValue = attribute.getRawValue();
        if (rawValue == null) {
            return null;
        }
        return getPrefix(attribute) + rawValue;
    }

    /**
     * Maps the attribute's raw type to a short marker. A null raw type, or a type with no case
     * below, gives an empty prefix.
     */
    private String getPrefix(DomainAttribute attribute) {
        var rawType = attribute.getRawType();
        if (rawType == null) {
            return "";
        }

        var prefix = "";
        switch (rawType) {
            case FUNCTION:
                prefix = "$f ";
                break;
            case PARAMETER:
                prefix = "$p ";
                break;
            case UTIL_FUNCTION:
                prefix = "$u ";
                break;
            case FLOW:
                prefix = "$w ";
                break;
        }
        return prefix;
    }

    /**
     * The two element groups checked here decide which cast resolveDomainEntry applies; an element
     * in neither group is unsupported.
     */
    private boolean isHyperonDomainAttribute(GlobalSearchElement element) {
        return element == GlobalSearchElement.DOMAIN_ATTRIBUTE_CODE ||
                element == GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_CODE ||
                element == GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_VALUE ||
                element == GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE;
    }

    private boolean isDomainElementBasic(GlobalSearchElement element) {
        return element == GlobalSearchElement.DOMAIN_ELEMENT_CODE ||
                element == GlobalSearchElement.DOMAIN_ELEMENT_TAG;
    }

    /**
     * Type name hits use the type's name as both display name and found value. Attribute name hits
     * add the containing type's name, fetched from sandboxService by the attribute's containing
     * type id.
     */
    private GlobalSearchEntryDto resolveContextEntry(GlobalSearchEntry entry) {
        log.trace("resolving context entry: {}", entry);
        var matchesCount = getMatchesCount(entry);
        var element = entry.getElement();
        GlobalSearchEntryDto dto;
        switch (element) {
            case CONTEXT_TYPE_NAME:
                var sandboxType = (ContextTypeDto) entry.getEntry();
                dto = createEntryDto(GlobalSearchCategory.CONTEXT,
                        element,
                        new EntryNameWrapper(sandboxType.getName()),
                        matchesCount,
                        sandboxType.getName());
                break;
            case CONTEXT_ATTRIBUTE_NAME:
                var sandboxAttribute = (ContextAttributeDto) entry.getEntry();
                var type = sandboxService.getTypeById(sandboxAttribute.getContainingTypeId());
                dto = createEntryDto(GlobalSearchCategory.CONTEXT,
                        element,
                        new EntryNameWrapper(sandboxAttribute.getName(), type.getName()),
                        matchesCount,
                        sandboxAttribute.getName());
                break;
            default:
                throw new UnsupportedOperationException(
                        getUnsupportedElementOperationMessage(GlobalSearchCategory.CONTEXT, element));
        }
        return dto;
    }

    /**
     * Single construction point used by every resolver; it logs each built DTO at trace level.
     */
    private GlobalSearchEntryDto createEntryDto(
            GlobalSearchCategory category,
            GlobalSearchElement element,
            EntryNameWrapper nameWrapper,
            int matchesCount,
            String value) {
        var entryDto = new GlobalSearchEntryDto(category, element, nameWrapper, matchesCount, value);
        log.trace("resolved entry:{}", entryDto);
        return entryDto;
    }

    /**
     * Message shared by each resolver's UnsupportedOperationException, e.g. unsupported
     * element:FLOW_CODE for category:FUNCTION.
     */
    private String getUnsupportedElementOperationMessage(GlobalSearchCategory category, GlobalSearchElement element) {
        return "unsupported element:" + element + " for category:" + category;
    }

    /**
     * Reads the MATCHES_COUNT additional info, cast to Integer.
     */
    private Integer getMatchesCount(GlobalSearchEntry entry) {
        return (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT);
    }
}
