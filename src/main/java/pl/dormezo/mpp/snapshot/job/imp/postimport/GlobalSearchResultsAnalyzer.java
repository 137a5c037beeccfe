/*
 * Sorts the elements that a snapshot import wants to delete into three outcomes: blocked for
 * missing rights, blocked by a dependency, or queued for removal. For each element it first checks
 * write access through the parameter and function managers. If access is allowed, it scans the
 * global search hits for one whose search value matches the element's code. A match becomes a
 * dependency conflict unless the import configuration allows forced deletion for that element
 * kind. No match queues the element under function, flow or parameter in a single
 * SnapshotSearchResult, which an inner wrapper fills and which is returned.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import static pl.dormezo.mpp.utils.Messages.message;

import com.google.common.collect.ImmutableMap;

import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.tag.TagAuthFacade;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.postimport.SnapshotSearchResult.ParametrisedSnapshotElement;

/**
 * Stateless apart from the injected managers, so one instance can serve concurrent verify calls;
 * each call builds its own result wrapper.
 */
@Service
@RequiredArgsConstructor
public class GlobalSearchResultsAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(GlobalSearchResultsAnalyzer.class);
    /**
     * Shared format for composite finder codes; a domain attribute with path "orders" and code
     * "limit" yields "orders: limit".
     */
    private static final String FINDER_CODE = "%s: %s";
    private final ParameterManager parameterManager;
    private final FunctionManager functionManager;
    /**
     * Consulted only after a write-access check has failed, to list which rights the user lacks.
     */
    private final TagAuthFacade tagAuthFacade;

    /**
     * Handles elementsForRemoval in list order, putting each element into at most one outcome, and
     * returns the filled result; an empty list gives an empty result. The whole foundEntries list
     * is scanned again for every element, so the cost grows with elements times entries.
     */
    public SnapshotSearchResult verify(List<Parameterisable> elementsForRemoval, List<GlobalSearchEntry> foundEntries, SnapshotImportConfigurationReader reader) {
        var result = new ForceCheckedSnapshotSearchResult(reader);
        elementsForRemoval.forEach(elementIdentifier -> addToResult(foundEntries, result, elementIdentifier));
        return result.unwrap();
    }

    /**
     * The rights check runs first, so an element the user cannot write is never matched against
     * the search hits, even when forced deletion is enabled for its kind.
     */
    private void addToResult(final List<GlobalSearchEntry> foundEntries, final ForceCheckedSnapshotSearchResult result, final Parameterisable elementIdentifier) {
        log.debug("analyzing element:{}", elementIdentifier);
        if (hasNoWriteAccess(elementIdentifier)) {
            Set<String> missingRights = getMissingRights(elementIdentifier);
            log.debug("user is missing rights:{} to remove element:{}", missingRights, elementIdentifier);
            result.addWithoutRights(elementIdentifier, buildNoRightsMessage(elementIdentifier, missingRights));
            return;
        }
        Optional<UnifiedDto> mappedId = findMappedId(foundEntries, elementIdentifier);
        if (mappedId.isPresent()) {
            addElementWithCheck(result, elementIdentifier, mappedId.get());
        } else {
            addElement(result, elementIdentifier);
        }
    }

    /**
     * Only ParameterDto and FunctionDto are checked; any other Parameterisable counts as writable
     * and goes on to dependency matching.
     */
    private boolean hasNoWriteAccess(Parameterisable elementIdentifier) {
        if (elementIdentifier instanceof ParameterDto parameterDto) {
            return !parameterManager.hasWriteAccess(parameterDto);
        }
        if (elementIdentifier instanceof FunctionDto functionDto) {
            return !functionManager.isWriteAccess(functionDto);
        }
        return false;
    }

    /**
     * Called only after hasNoWriteAccess returned true, which happens only for parameters and
     * functions, so the empty-set fallback is not reached from addToResult.
     */
    private Set<String> getMissingRights(Parameterisable elementIdentifier) {
        if (elementIdentifier instanceof ParameterDto parameterDto) {
            return tagAuthFacade.getUserMissingRightsToModifyParameter(parameterDto);
        }
        if (elementIdentifier instanceof FunctionDto functionDto) {
            return tagAuthFacade.getUserMissingRightsToModifyFunction(functionDto);
        }
        return Collections.emptySet();
    }

    /**
     * Picks the message key from the element kind: a FunctionDto whose type equals
     * FunctionType.FLOW uses the flow key, any other FunctionDto uses the function key, and
     * everything else uses the parameter key. Rights are rendered with Arrays.toString, for
     * example "[read, write]". The raw code is passed, so a flow keeps its prefix here.
     */
    private static String buildNoRightsMessage(Parameterisable elementIdentifier, Set<String> missingRights) {
        String missingRightsAsString = Arrays.toString(missingRights.toArray());
        if (elementIdentifier instanceof FunctionDto functionDto) {
            if (FunctionType.FLOW.isEqualTo(functionDto.getType())) {
                return message("snapshot.import.global.searcher.noRights.flow", elementIdentifier.getCode(), missingRightsAsString);
            }
            return message("snapshot.import.global.searcher.noRights.function", elementIdentifier.getCode(), missingRightsAsString);
        }
        return message("snapshot.import.global.searcher.noRights.parameter", elementIdentifier.getCode(), missingRightsAsString);
    }

    private void addElement(ForceCheckedSnapshotSearchResult result, Parameterisable elementIdentifier) {
        log.debug("mapped it not found");
        result.addElement(elementIdentifier);
    }

    private void addElementWithCheck(ForceCheckedSnapshotSearchResult result, Parameterisable elementIdentifier, UnifiedDto mappedId) {
        log.debug("found mapped id:{}", mappedId);
        result.addElementWithCheck(elementIdentifier, mappedId);
    }

    /**
     * The first matching entry wins and later matches are ignored. The entry's own category is
     * kept, because it later selects the dependency message template.
     */
    private Optional<UnifiedDto> findMappedId(List<GlobalSearchEntry> foundEntries, Parameterisable elementIdentifier) {
        for (GlobalSearchEntry foundEntry : foundEntries) {
            if (areEqual(elementIdentifier, foundEntry)) {
                String finderCode = getFinderCode(foundEntry);
                log.debug("finder code for found entry:{}", finderCode);
                return Optional.of(new UnifiedDto(finderCode, foundEntry.getCategory()));
            }
        }
        log.debug("no search entry matches element identifier:{}", elementIdentifier.getId());
        return Optional.empty();
    }

    /**
     * Builds the name shown to the user for the dependent object. A Parameterisable gives its
     * code, with the flow prefix stripped for flows. A DomainAttribute gives "path: code", and an
     * InputLevelDto gives "parameterCode: levelCode". A ParameterEntryDto gives the code of its
     * parameter, loaded fresh.
     */
    private String getFinderCode(GlobalSearchEntry foundEntry) {
        Object entry = foundEntry.getEntry();
        if (entry instanceof Parameterisable) {
            return getCode((Parameterisable) entry);
        }
        if (entry instanceof DomainAttribute attribute) {
            return String.format(FINDER_CODE, attribute.getDomainObject().getPath(), attribute.getCode());
        }
        if (entry instanceof InputLevelDto inputLevelDto) {
            // String.valueOf turns an absent PARAMETER_CODE value into the text "null" instead of
            // throwing.
            String associatedParameterCode = String.valueOf(foundEntry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE));
            return String.format(FINDER_CODE, associatedParameterCode, inputLevelDto.getCode());
        }
        if (entry instanceof ParameterEntryDto parameterEntryDto) {
            return parameterManager.getFreshParameter(parameterEntryDto.getParameterId()).getCode();
        }
        // Entries of any other kind yield a null finder code, which is then passed into the
        // dependency message.
        return null;
    }

    /**
     * Both conditions must hold: a case-insensitive code match (StringUtils treats two nulls as
     * equal) and, for domain-attribute hits only, a compatible attribute type. For example, "Rate"
     * matches a search value of "rate".
     */
    private static boolean areEqual(Parameterisable elementIdentifier, GlobalSearchEntry foundEntry) {
        boolean areEqual = StringUtils.equalsIgnoreCase(foundEntry.getSearchValue(), getCode(elementIdentifier)) && isDomainAttributeAndTypesAreEquals(foundEntry, elementIdentifier);
        log.trace("is found search entry and element identifier:{} equal? {}", elementIdentifier.getId(), areEqual);
        return areEqual;
    }

    /**
     * Flows are identified by MpElementType here, while buildNoRightsMessage and the force checks
     * use FunctionDto.getType. The flow prefix is removed before comparison and in finder codes.
     */
    private static String getCode(Parameterisable elementIdentifier) {
        if (isFlow(elementIdentifier)) {
            return FlowPrefix.withoutPrefix(elementIdentifier.getCode());
        }
        return elementIdentifier.getCode();
    }

    private static boolean isFlow(Parameterisable elementIdentifier) {
        return elementIdentifier instanceof FunctionDto functionDto && MpElementType.FLOW.equals(functionDto.getMpElementType());
    }

    /**
     * Non-domain-attribute entries pass unconditionally, so only the code decides for them. For a
     * domain attribute, a PARAMETER raw type needs a ParameterDto. A FUNCTION or FLOW raw type
     * accepts any FunctionDto, whether or not it is a flow.
     */
    private static boolean isDomainAttributeAndTypesAreEquals(GlobalSearchEntry foundEntry, Parameterisable elementIdentifier) {
        if (isDomainAttribute(foundEntry)) {
            final var domainAttribute = (DomainAttribute) foundEntry.getEntry();
            log.trace("analyzing domain attribute:{}", domainAttribute.getCode());
            Type rawType = domainAttribute.getAttribute().getRawType();
            boolean areTypesEqual = isTypeIsParameter(elementIdentifier, rawType) || isTypeIsFunction(elementIdentifier, rawType) || isTypeIsFlow(elementIdentifier, rawType);
            log.trace("is type parameter or function? {}", areTypesEqual);
            return areTypesEqual;
        }
        return true;
    }

    /**
     * Checks both the element tag and the runtime class, which keeps the cast in
     * isDomainAttributeAndTypesAreEquals from failing.
     */
    private static boolean isDomainAttribute(GlobalSearchEntry foundEntry) {
        return foundEntry.getElement() == GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE && foundEntry.getEntry() instanceof DomainAttribute;
    }

    private static boolean isTypeIsFunction(Parameterisable elementIdentifier, Type rawType) {
        return rawType == Type.FUNCTION && elementIdentifier instanceof FunctionDto;
    }

    private static boolean isTypeIsFlow(Parameterisable elementIdentifier, Type rawType) {
        return rawType == Type.FLOW && elementIdentifier instanceof FunctionDto;
    }

    private static boolean isTypeIsParameter(Parameterisable elementIdentifier, Type rawType) {
        return rawType == Type.PARAMETER && elementIdentifier instanceof ParameterDto;
    }

    /**
     * Created once per verify call. It reads the three force flags up front and collects every
     * outcome into one SnapshotSearchResult.
     */
    private static class ForceCheckedSnapshotSearchResult {
        /**
         * Categories missing from this map get an empty dependency message; see
         * buildDependencyMessage.
         */
        private static final Map<GlobalSearchCategory, Function<UnifiedDto, String>> AVAILABLE_MESSAGES = ImmutableMap.of(
                GlobalSearchCategory.PARAMETER, (UnifiedDto dto) -> message("snapshot.import.global.searcher.dependent.parameter", dto.getFinderCode()),
                GlobalSearchCategory.PARAMETER_MATRIX, (UnifiedDto dto) -> message("snapshot.import.global.searcher.dependent.parameter.matrix", dto.getFinderCode()),
                GlobalSearchCategory.FUNCTION, (UnifiedDto dto) -> message("snapshot.import.global.searcher.dependent.function", dto.getFinderCode()),
                GlobalSearchCategory.FLOW, (UnifiedDto dto) -> message("snapshot.import.global.searcher.dependent.flow", dto.getFinderCode()),
                GlobalSearchCategory.DOMAIN, (UnifiedDto dto) -> message("snapshot.import.global.searcher.dependent.domain", dto.getFinderCode())
        );
        private final boolean functionForce;
        private final boolean flowForce;
        private final boolean paramForce;
        private final SnapshotSearchResult snapshotSearchResult = new SnapshotSearchResult();

        private ForceCheckedSnapshotSearchResult(SnapshotImportConfigurationReader reader) {
            functionForce = reader.canForceDeleteFunction();
            paramForce = reader.canForceDeleteParameter();
            flowForce = reader.canForceDeleteFlow();
        }

        private void addWithoutRights(Parameterisable elementIdentifier, String message) {
            snapshotSearchResult.addElementWithoutRights(elementIdentifier, message);
        }

        /**
         * Each force flag covers only its own kind: functionForce applies to non-flow functions,
         * flowForce to flows, and paramForce to parameters. A forced element is queued for removal
         * with a forced-deletion message instead of being reported. Any other combination, such as
         * a flow when only functionForce is set, falls through to a dependency conflict.
         */
        private void addElementWithCheck(Parameterisable elementIdentifier, UnifiedDto dependencyName) {
            if (functionForce && elementIdentifier instanceof FunctionDto functionDto && !FunctionType.FLOW.isEqualTo(functionDto.getType())) {
                addFunction(ParametrisedSnapshotElement.withMessage(elementIdentifier, message("snapshot.import.global.searcher.forced.deletion")));
                return;
            }
            if (flowForce && elementIdentifier instanceof FunctionDto flowFunctionDto && FunctionType.FLOW.isEqualTo(flowFunctionDto.getType())) {
                addFlow(ParametrisedSnapshotElement.withMessage(elementIdentifier, message("snapshot.import.global.searcher.forced.deletion")));
                return;
            }
            if (paramForce && elementIdentifier instanceof ParameterDto) {
                addParameter(ParametrisedSnapshotElement.withMessage(elementIdentifier, message("snapshot.import.global.searcher.forced.deletion")));
                return;
            }
            // The conflict text names the dependent object through its finder code, using the
            // template picked by its category.
            String conflictMessage = buildDependencyMessage(dependencyName);
            snapshotSearchResult.addDependedElementsMessages(elementIdentifier, conflictMessage);
        }

        /**
         * Unmatched elements are routed by kind without any force check. A Parameterisable that is
         * neither a FunctionDto nor a ParameterDto is dropped without being recorded.
         */
        private void addElement(Parameterisable elementIdentifier) {
            if (elementIdentifier instanceof FunctionDto functionDto && !FunctionType.FLOW.isEqualTo(functionDto.getType())) {
                addFunction(ParametrisedSnapshotElement.of(elementIdentifier));
                return;
            }

            if (elementIdentifier instanceof FunctionDto flowFunctionDto && FunctionType.FLOW.isEqualTo(flowFunctionDto.getType())) {
                addFlow(ParametrisedSnapshotElement.of(elementIdentifier));
                return;
            }


            if (elementIdentifier instanceof ParameterDto) {
                addParameter(ParametrisedSnapshotElement.of(elementIdentifier));
            }
        }

        /**
         * addFunction, addFlow and addParameter differ only in the SnapshotElement key that
         * selects the removal bucket.
         */
        private void addFunction(final ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding function:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.FUNCTION, parametrisedSnapshotElement);
        }

        private void addFlow(final ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding flow:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.FLOW, parametrisedSnapshotElement);
        }

        private void addParameter(ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding parameter:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.PARAM, parametrisedSnapshotElement);
        }

        /**
         * The lookup is keyed by the category of the matched search entry. A category without a
         * template is logged as an error, and an empty message is still recorded for the element.
         */
        private String buildDependencyMessage(UnifiedDto dto) {
            Function<UnifiedDto, String> mappingMessage = AVAILABLE_MESSAGES.get(dto.category);
            if (mappingMessage == null) {
                log.error("There is missing message for {}", dto);
                return "";
            }
            String dependencyMessage = mappingMessage.apply(dto);
            log.trace("created depended elements message:{}", dependencyMessage);
            return dependencyMessage;
        }

        /**
         * Returns the same instance the wrapper has been filling, not a copy.
         */
        private SnapshotSearchResult unwrap() {
            return snapshotSearchResult;
        }
    }

    /**
     * Immutable pair of the dependent object's display code and its search category. Lombok
     * supplies the getters used by the message lambdas and the toString used in log lines.
     */
    @Getter
    @RequiredArgsConstructor
    @EqualsAndHashCode
    @ToString
    private static final class UnifiedDto {
        private final String finderCode;
        private final GlobalSearchCategory category;
    }
}
