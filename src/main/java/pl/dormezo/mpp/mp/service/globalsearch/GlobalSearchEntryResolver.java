/*
 * Turns raw global-search hits into display DTOs. resolveEntry dispatches on the hit's category to
 * a per-category resolver. That resolver then switches on the search element, casts the hit's
 * payload to the DTO type that element implies, builds an EntryNameWrapper for the result label
 * and picks the found value to show. The match count is read from the entry's additional info for
 * every category. Parameter matrix cells, domain elements and context attributes need an extra
 * lookup through the injected cache or services. Matrix hits whose parameter cannot be found yield
 * null instead of a DTO.
 */
package pl.dormezo.mpp.mp.service.globalsearch;

import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.CONTEXT;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.DOMAIN;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.FLOW;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.FUNCTION;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.PARAMETER;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory.PARAMETER_MATRIX;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ATTRIBUTE_CODE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ELEMENT_CODE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ELEMENT_TAG;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_CODE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_VALUE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.PARAMETER_CODE;
import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.PARAMETER_LEVEL_CODE;
import static pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil.cutMatchedPart;

import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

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
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry.AdditionalInfoKey;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;

/**
 * Lombok generates a constructor over the three final fields, which Spring uses for injection, and
 * supplies the log field used for trace and error output.
 */
@Slf4j
@AllArgsConstructor
@Component("globalSearchServiceEntryResolver")
public class GlobalSearchEntryResolver {

    /**
     * Consulted only by the matrix-cell branch, to turn the parameter id stored on the hit into a
     * ParameterDto for the label.
     */
    private final ParamCacheManager paramCacheManager;
    /**
     * Used by the domain element code and tag branches to build the element's full path, which
     * becomes the result label.
     */
    private final DomainElementService domainElementService;
    /**
     * Used only for context attribute hits, to fetch the containing type whose name is added to
     * the label.
     */
    private final ContextTypesDefinitionService sandboxService;

    /**
     * The search phrase matters only for function and flow hits, where it is used to cut the
     * matched part out of the body; the other categories ignore it.
     */
    public GlobalSearchEntryDto resolveEntry(GlobalSearchEntry entry, String searchPhrase) {
        switch (entry.getCategory()) {
            case PARAMETER:
                return resolveParameterEntry(entry);
            case PARAMETER_MATRIX:
                return resolveParameterMatrixEntry(entry);
            case FUNCTION:
                return resolveFunctionEntry(entry, searchPhrase);
            case FLOW:
                return resolveFlowEntry(entry, searchPhrase);
            case DOMAIN:
                return resolveDomainEntry(entry);
            case CONTEXT:
                return resolveContextEntry(entry);
            default:
                // An Error rather than an exception is thrown, so this is reached only when a
                // category constant has no case above.
                throw new IncompatibleClassChangeError();
        }
    }

    private GlobalSearchEntryDto resolveParameterEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter entry:{}", entry);
        // The count comes back as an Integer but createEntryDto takes an int, so unboxing throws
        // NullPointerException if the hit carries no MATCHES_COUNT info.
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case PARAMETER_CODE:
            // Code and description hits share one branch; getFoundValueFromParameter decides which
            // field is shown as the found value.
            case PARAMETER_DESCRIPTION: {
                ParameterDto parameter = (ParameterDto) entry.getEntry();
                return createEntryDto(
                        PARAMETER,
                        element,
                        new EntryNameWrapper(parameter.getName(), element),
                        matchesCount,
                        getFoundValueFromParameter(parameter, element)
                );
            }
            // Level hits carry the level, not its parameter, so the label uses the parameter code
            // stored in additional info and read here as a String.
            case PARAMETER_LEVEL_CODE:
            case PARAMETER_LEVEL_SOURCE: {
                ParameterLevelDto parameterLevel = (ParameterLevelDto) entry.getEntry();
                return createEntryDto(
                        PARAMETER,
                        element,
                        new EntryNameWrapper((String) entry.getAdditionalInfo(AdditionalInfoKey.PARAMETER_CODE), element),
                        matchesCount,
                        getFoundValueFromParameterLevel(parameterLevel, element)
                );
            }
            // For tag hits the shown value is the search value kept on the entry rather than a
            // field of the parameter.
            case PARAMETER_TAG: {
                ParameterDto parameter = (ParameterDto) entry.getEntry();
                return createEntryDto(
                        PARAMETER,
                        element,
                        new EntryNameWrapper(parameter.getName(), element),
                        matchesCount,
                        entry.getSearchValue()
                );
            }
            default: {
                String errorMessage = getUnsupportedElementOperationMessage(PARAMETER, element);
                throw new UnsupportedOperationException(errorMessage);
            }
        }
    }

    /**
     * Anything other than PARAMETER_CODE yields the description, which is correct only because
     * callers pass just the code or description elements.
     */
    private String getFoundValueFromParameter(ParameterDto parameter, GlobalSearchElement element) {
        return element == PARAMETER_CODE ? parameter.getCode() : parameter.getDescription();
    }

    private String getFoundValueFromParameterLevel(ParameterLevelDto parameterLevel, GlobalSearchElement element) {
        if (PARAMETER_LEVEL_CODE == element) {
            return parameterLevel.getCode();
        } else {
            // PARAMETER_LEVEL_SOURCE == element
            InputLevelDto inputLevel = (InputLevelDto) parameterLevel;
            // For source hits the level must be an InputLevelDto or the cast throws
            // ClassCastException; when the level is flagged as a source level creator, the creator
            // is shown instead of the source.
            return inputLevel.isSourceLevelCreator() ? inputLevel.getLevelCreator() : inputLevel.getSource();
        }
    }

    private GlobalSearchEntryDto resolveParameterMatrixEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter matrix entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            // A matrix cell hit shows the whole row of level values via Arrays.toString, so a
            // two-level row renders as "[a, b]".
            case PARAMETER_MATRIX_CELL_VALUE: {
                ParameterEntryDto parameterEntry = (ParameterEntryDto) entry.getEntry();
                // Here the PARAMETER_CODE key holds an Integer parameter id, unlike level hits
                // where the same key holds a String code.
                Integer parameterId = (Integer) entry.getAdditionalInfo(AdditionalInfoKey.PARAMETER_CODE);
                // A missing id or an id absent from the cache is logged and yields null instead of
                // throwing, so callers of resolveEntry must tolerate null results.
                if (parameterId == null) {
                    log.error("received parameter level entry without parameter");
                    return null;
                }
                ParameterDto parameter = paramCacheManager.get(parameterId);
                if (parameter == null) {
                    log.error("there is no parameter with id:{}", parameterId);
                    return null;
                }
                // The label also carries the parameter id, alongside the name, for matrix cells.
                return createEntryDto(
                        PARAMETER_MATRIX,
                        element,
                        new EntryNameWrapper(parameter.getName(), parameterId, element),
                        matchesCount,
                        Arrays.toString(parameterEntry.getLevels()));
            }
            default: {
                String errorMessage = getUnsupportedElementOperationMessage(PARAMETER_MATRIX, element);
                throw new UnsupportedOperationException(errorMessage);
            }
        }
    }

    private GlobalSearchEntryDto resolveFunctionEntry(GlobalSearchEntry entry, String searchPhrase) {
        log.trace("resolving function entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        // The payload is cast before the switch, so every function hit must hold a FunctionDto,
        // even one whose element ends in the unsupported branch.
        FunctionDto function = (FunctionDto) entry.getEntry();
        switch (element) {
            case FUNCTION_CODE: {
                return createEntryDto(
                        FUNCTION,
                        element,
                        new EntryNameWrapper(function.getName(), element),
                        matchesCount,
                        function.getCode()
                );
            }
            case FUNCTION_BODY: {
                // Body hits show only the part cut around the phrase, not the whole implementation
                // body.
                String matchedPart = getCutToSearchPhraseFunctionBody(function, searchPhrase);
                return createEntryDto(
                        FUNCTION,
                        element,
                        new EntryNameWrapper(function.getName(), element),
                        matchesCount,
                        matchedPart
                );
            }
            case FUNCTION_TAG: {
                return createEntryDto(
                        FUNCTION,
                        element,
                        new EntryNameWrapper(function.getName(), element),
                        matchesCount,
                        entry.getSearchValue()
                );
            }
            default: {
                String errorMessage = getUnsupportedElementOperationMessage(FUNCTION, element);
                throw new UnsupportedOperationException(errorMessage);
            }
        }
    }

    private GlobalSearchEntryDto resolveFlowEntry(GlobalSearchEntry entry, String searchPhrase) {
        log.trace("resolving flow entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        // Flows are also carried as FunctionDto; the code stripped of its flow prefix serves as
        // the label in every branch and, for code hits, as the shown value too.
        FunctionDto flow = (FunctionDto) entry.getEntry();
        String flowCode = FlowPrefix.withoutPrefix(flow.getCode());
        switch (element) {
            case FLOW_CODE: {
                return createEntryDto(
                        FLOW,
                        element,
                        new EntryNameWrapper(flowCode, element),
                        matchesCount,
                        flowCode
                );
            }
            case FLOW_BODY: {
                String matchedPart = getCutToSearchPhraseFunctionBody(flow, searchPhrase);
                return createEntryDto(
                        FLOW,
                        element,
                        new EntryNameWrapper(flowCode, element),
                        matchesCount,
                        matchedPart
                );
            }
            case FLOW_TAG: {
                return createEntryDto(
                        FLOW,
                        element,
                        new EntryNameWrapper(flowCode, element),
                        matchesCount,
                        entry.getSearchValue()
                );
            }
            default: {
                String errorMessage = getUnsupportedElementOperationMessage(FLOW, element);
                throw new UnsupportedOperationException(errorMessage);
            }
        }
    }

    /**
     * Passes the whole implementation body, the phrase and 130 to cutMatchedPart and returns what
     * it yields; both function and flow body hits go through here.
     */
    private String getCutToSearchPhraseFunctionBody(FunctionDto function, String searchPhrase) {
        return cutMatchedPart(function.getImpl().body(), searchPhrase, 130);
    }

    private GlobalSearchEntryDto resolveDomainEntry(GlobalSearchEntry entry) {
        log.trace("resolving domain entry:{}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        // Global and local attribute hits, on either code or value, all hold a runtime
        // DomainAttribute; the label joins the attribute code with its owning domain object's
        // path.
        if (isHyperonDomainAttribute(element)) {
            DomainAttribute domainAttribute = (DomainAttribute) entry.getEntry();
            return createEntryDto(
                    DOMAIN,
                    element,
                    new EntryNameWrapper(
                            domainAttribute.getCode(),
                            domainAttribute.getDomainObject().getPath(),
                            element
                    ),
                    matchesCount,
                    getRawValueForDomainAttribute(domainAttribute)
            );
        } else if (element == DOMAIN_ELEMENT_CODE) {
            // Domain element code hits show the element's code under a label holding its full
            // path, computed by the service with the flag passed as false.
            DomainElementBasicDto domainElement = (DomainElementBasicDto) entry.getEntry();
            String fullPathToElement = domainElementService.getFullPathToElement(domainElement.getId(), false);
            return createEntryDto(
                    DOMAIN,
                    element,
                    new EntryNameWrapper(fullPathToElement, element),
                    matchesCount,
                    domainElement.getCode()
            );
        } else if (element == DOMAIN_ELEMENT_TAG) {
            // Tag hits build the same full-path label as code hits but show the matched search
            // value instead of the element code.
            DomainElementBasicDto domainElement = (DomainElementBasicDto) entry.getEntry();
            String fullPathToElement = domainElementService.getFullPathToElement(domainElement.getId(), false);
            return createEntryDto(
                    DOMAIN,
                    element,
                    new EntryNameWrapper(fullPathToElement, element),
                    matchesCount,
                    entry.getSearchValue()
            );
        } else {
            // Any other domain element, including one not listed by isHyperonDomainAttribute, is
            // rejected here.
            String errorMessage = getUnsupportedElementOperationMessage(DOMAIN, element);
            throw new UnsupportedOperationException(errorMessage);
        }
    }

    /**
     * A null raw value stays null rather than becoming a bare prefix; otherwise the prefix for the
     * raw type is prepended, so raw value "x" of type PARAMETER is shown as "$p x".
     */
    private String getRawValueForDomainAttribute(DomainAttribute attribute) {
        String rawValue = attribute.getRawValue();
        if (rawValue == null) {
            return null;
        }
        return getPrefix(attribute) + rawValue;
    }

    /**
     * A null raw type, or any type other than the four handled below, gives an empty prefix,
     * leaving the raw value unchanged.
     */
    private String getPrefix(DomainAttribute attribute) {
        Type rawType = attribute.getRawType();
        if (rawType == null) {
            return "";
        }
        switch (rawType) {
            case FUNCTION:
                return "$f ";
            case PARAMETER:
                return "$p ";
            case UTIL_FUNCTION:
                return "$u ";
            case FLOW:
                return "$w ";
            default:
                return "";
        }
    }

    /**
     * Lists the four domain elements whose payload is a DomainAttribute; resolveDomainEntry relies
     * on this to choose the cast.
     */
    private boolean isHyperonDomainAttribute(GlobalSearchElement element) {
        return element == DOMAIN_ATTRIBUTE_CODE ||
                element == DOMAIN_LOCAL_ATTRIBUTE_CODE ||
                element == DOMAIN_LOCAL_ATTRIBUTE_VALUE ||
                element == DOMAIN_ATTRIBUTE_VALUE;
    }

    /**
     * Context names are shown as both label and value; attributes also carry their containing
     * type's name in the label.
     */
    private GlobalSearchEntryDto resolveContextEntry(GlobalSearchEntry entry) {
        log.trace("resolving context entry: {}", entry);
        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();
        switch (element) {
            case CONTEXT_TYPE_NAME: {
                ContextTypeDto sandboxType = (ContextTypeDto) entry.getEntry();
                return createEntryDto(
                        CONTEXT,
                        element,
                        new EntryNameWrapper(sandboxType.getName(), element),
                        matchesCount,
                        sandboxType.getName()
                );
            }
            case CONTEXT_ATTRIBUTE_NAME: {
                ContextAttributeDto sandboxAttribute = (ContextAttributeDto) entry.getEntry();
                // The containing type is looked up by id on each attribute hit so the label can
                // show which type the attribute belongs to.
                ContextTypeDto type = sandboxService.getTypeById(sandboxAttribute.getContainingTypeId());
                return createEntryDto(
                        CONTEXT,
                        element,
                        new EntryNameWrapper(sandboxAttribute.getName(), type.getName(), element),
                        matchesCount,
                        sandboxAttribute.getName()
                );
            }
            default: {
                String errorMessage = getUnsupportedElementOperationMessage(CONTEXT, element);
                throw new UnsupportedOperationException(errorMessage);
            }
        }
    }

    /**
     * Single place where result DTOs are built, so every resolved hit gets the same trace log
     * line.
     */
    private GlobalSearchEntryDto createEntryDto(
            GlobalSearchCategory category,
            GlobalSearchElement element,
            EntryNameWrapper nameWrapper,
            int matchesCount,
            String value) {
        GlobalSearchEntryDto entryDto = new GlobalSearchEntryDto(category, element, nameWrapper, matchesCount, value);
        log.trace("resolved entry:{}", entryDto);
        return entryDto;
    }

    /**
     * Builds a message such as "unsupported element:X for category:FLOW"; the element's and
     * category's toString results appear in it.
     */
    private String getUnsupportedElementOperationMessage(GlobalSearchCategory category, GlobalSearchElement element) {
        return "unsupported element:" + element + " for category:" + category;
    }

    /**
     * Whatever is stored under MATCHES_COUNT must be an Integer, or this cast throws
     * ClassCastException.
     */
    private Integer getMatchesCount(GlobalSearchEntry entry) {
        return (Integer) entry.getAdditionalInfo(AdditionalInfoKey.MATCHES_COUNT);
    }

}
