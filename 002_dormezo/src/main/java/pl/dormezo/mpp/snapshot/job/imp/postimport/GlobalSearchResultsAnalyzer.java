/*
 * Decides, for each removal candidate, whether it can be removed given the usages found by a
 * global search. Write access is checked first; a candidate without it is recorded with a message
 * listing the user's missing rights. Otherwise the found entries are scanned for one that refers
 * to the candidate. A match is turned into a finder code plus category and passed to the inner
 * ForceCheckedSnapshotSearchResult, which records either a forced removal or a dependency message.
 * An unmatched candidate is queued for removal. All outcomes collect in one SnapshotSearchResult
 * per verify call.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import com.google.common.collect.ImmutableMap;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.tag.TagAuthFacade;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Component that analyzes search results and decides what elements can be returned.
 *
 */
@Service
public class GlobalSearchResultsAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(GlobalSearchResultsAnalyzer.class);

    /**
     * Format for a finder code built from an owner and a code, e.g. owner "a/b" and code "x" give
     * "a/b: x".
     */
    private static final String FINDER_CODE = "%s: %s";

    /**
     * The three collaborators are set only by the constructor and are only read afterwards.
     */
    private final ParameterManager parameterManager;
    private final FunctionManager functionManager;
    private final TagAuthFacade tagAuthFacade;

    /**
     * Verify candidates for removal with found usages in global search.
     *
     * @param elementsForRemoval candidates for removal
     * @param foundEntries       elements that were found during search
     * @return List of elements that can be removed and elements that were found in any usages
     */
    public SnapshotSearchResult verify(List<Parameterisable> elementsForRemoval, List<GlobalSearchEntry> foundEntries, SnapshotImportConfigurationReader reader) {
        // A fresh wrapper is made per call, so force flags are read from the reader once per
        // verify and no result state survives between calls.
        val result = new ForceCheckedSnapshotSearchResult(reader);
        // Each candidate is handled independently against the full list of found entries; an empty
        // candidate list returns an empty result.
        elementsForRemoval.forEach(elementIdentifier -> addToResult(foundEntries, result, elementIdentifier));
        return result.unwrap();
    }

    private void addToResult(List<GlobalSearchEntry> foundEntries, ForceCheckedSnapshotSearchResult result, Parameterisable elementIdentifier) {
        log.debug("analyzing element:{}", elementIdentifier);
        // The rights check comes first: a candidate without write access is never matched against
        // usages and can never be force-deleted.
        if (hasNoWriteAccess(elementIdentifier)) {
            val missingRights = getMissingRights(elementIdentifier);
            log.debug("user is missing rights:{} to remove element:{}", missingRights, elementIdentifier);
            result.addWithoutRights(elementIdentifier, buildNoRightsMessage(elementIdentifier, missingRights));
            return;
        }
        // Only the first matching entry counts; later usages of the same candidate add nothing to
        // its message.
        val mappedId = findMappedId(foundEntries, elementIdentifier);
        if (mappedId.isPresent()) {
            addElementWithCheck(result, elementIdentifier, mappedId.get());
        } else
            addElement(result, elementIdentifier);
    }

    /**
     * Only ParameterDto and FunctionDto are checked; any other Parameterisable counts as writable.
     */
    private boolean hasNoWriteAccess(Parameterisable elementIdentifier) {
        if (elementIdentifier instanceof ParameterDto) {
            val parameterDto = (ParameterDto) elementIdentifier;
            return !parameterManager.hasWriteAccess(parameterDto);
        }
        if (elementIdentifier instanceof FunctionDto) {
            val functionDto = (FunctionDto) elementIdentifier;
            return !functionManager.isWriteAccess(functionDto);
        }
        return false;
    }

    /**
     * Any other kind yields an empty set, which the message then shows as "[]".
     */
    private Set<String> getMissingRights(Parameterisable elementIdentifier) {
        if (elementIdentifier instanceof ParameterDto) {
            val parameterDto = (ParameterDto) elementIdentifier;
            return tagAuthFacade.getUserMissingRightsToModifyParameter(parameterDto);
        }
        if (elementIdentifier instanceof FunctionDto) {
            val functionDto = (FunctionDto) elementIdentifier;
            return tagAuthFacade.getUserMissingRightsToModifyFunction(functionDto);
        }
        return Collections.emptySet();
    }

    /**
     * The set is rendered through Arrays.toString, e.g. rights A and B give "[A, B]" in the set's
     * iteration order. Every non-function element gets the parameter message key.
     */
    private static String buildNoRightsMessage(Parameterisable elementIdentifier, Set<String> missingRights) {
        val missingRightsAsString = Arrays.toString(missingRights.toArray());
        if (elementIdentifier instanceof FunctionDto)
            return Messages.message("snapshot.import.global.searcher.noRights.function", elementIdentifier.getCode(), missingRightsAsString);
        return Messages.message("snapshot.import.global.searcher.noRights.parameter", elementIdentifier.getCode(), missingRightsAsString);
    }

    /**
     * Reached when no found entry refers to the candidate, so it goes straight to the removal
     * list; only functions and parameters are actually recorded there.
     */
    private void addElement(ForceCheckedSnapshotSearchResult result, Parameterisable elementIdentifier) {
        log.debug("mapped it not found");
        result.addElement(elementIdentifier);
    }

    private void addElementWithCheck(ForceCheckedSnapshotSearchResult result, Parameterisable elementIdentifier, UnifiedDto mappedId) {
        log.debug("found mapped id:{}", mappedId);
        result.addElementWithCheck(elementIdentifier, mappedId);
    }

    /**
     * Linear scan in list order; the first entry passing areEqual wins and is paired with its own
     * category for the message lookup.
     */
    private Optional<UnifiedDto> findMappedId(List<GlobalSearchEntry> foundEntries, Parameterisable elementIdentifier) {
        for (val foundEntry : foundEntries) {
            if (areEqual(elementIdentifier, foundEntry)) {
                val finderCode = getFinderCode(foundEntry);
                log.debug("finder code for found entry:{}", finderCode);
                return Optional.of(new UnifiedDto(finderCode, foundEntry.getCategory()));
            }
        }
        log.debug("no search entry matches element identifier:{}", elementIdentifier.getId());
        return Optional.empty();
    }

    /**
     * Builds a readable name for the element holding the usage. A parameter or function gives its
     * own code. A domain attribute gives "objectPath: attributeCode". An input level gives
     * "parameterCode: levelCode", where a missing PARAMETER_CODE becomes "null" through
     * String.valueOf. A parameter entry gives the code of its parameter, fetched fresh by id. Any
     * other entry type gives null.
     */
    private String getFinderCode(GlobalSearchEntry foundEntry) {
        Object entry = foundEntry.getEntry();
        if (entry instanceof Parameterisable) {
            return ((Parameterisable) entry).getCode();
        }
        if (entry instanceof DomainAttribute) {
            DomainAttribute attribute = (DomainAttribute) entry;
            return String.format(FINDER_CODE, attribute.getDomainObject().getPath(), attribute.getCode());
        }
        if (entry instanceof InputLevelDto) {
            InputLevelDto inputLevelDto = (InputLevelDto) entry;
            val associatedParameterCode = String.valueOf(foundEntry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE));
            return String.format(FINDER_CODE, associatedParameterCode, inputLevelDto.getCode());
        }
        if (entry instanceof ParameterEntryDto) {
            val parameterEntryDto = (ParameterEntryDto) entry;
            return parameterManager.getFreshParameter(parameterEntryDto.getParameterId()).getCode();
        }
        return null;
    }

    /**
     * Codes are compared ignoring case, so search value "Rate" matches code "RATE"; StringUtils
     * also treats two nulls as equal. The type check then runs only if the codes match.
     */
    private static boolean areEqual(Parameterisable elementIdentifier, GlobalSearchEntry foundEntry) {
        val areEqual = StringUtils.equalsIgnoreCase(foundEntry.getSearchValue(), elementIdentifier.getCode()) &&
                isDomainAttributeAndTypesAreEquals(foundEntry, elementIdentifier);
        log.trace("is found search entry and element identifier:{} equal? {}", elementIdentifier.getId(), areEqual);
        return areEqual;
    }

    /**
     * Only domain attribute value hits are type-checked; every other hit matches on code alone.
     * For such a hit the attribute's raw type must agree with the candidate's kind. For example, a
     * PARAMETER-typed attribute holding "X" does not block removing a function coded "X".
     */
    private static boolean isDomainAttributeAndTypesAreEquals(GlobalSearchEntry foundEntry, Parameterisable elementIdentifier) {
        if (isDomainAttribute(foundEntry)) {
            val domainAttribute = (DomainAttribute) foundEntry.getEntry();
            log.trace("analyzing domain attribute:{}", domainAttribute.getCode());
            val rawType = domainAttribute.getAttribute().getRawType();
            val areTypesEqual = isTypeIsParameter(elementIdentifier, rawType)
                    || isTypeIsFunction(elementIdentifier, rawType);
            log.trace("is type parameter or function? {}", areTypesEqual);
            return areTypesEqual;
        }
        return true;
    }

    /**
     * Both the search element and the entry's class are tested, so the cast done by the caller
     * cannot throw.
     */
    private static boolean isDomainAttribute(GlobalSearchEntry foundEntry) {
        return foundEntry.getElement() == GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE
                && foundEntry.getEntry() instanceof DomainAttribute;
    }

    private static boolean isTypeIsFunction(Parameterisable elementIdentifier, Type rawType) {
        return rawType == Type.FUNCTION && elementIdentifier instanceof FunctionDto;
    }

    private static boolean isTypeIsParameter(Parameterisable elementIdentifier, Type rawType) {
        return rawType == Type.PARAMETER && elementIdentifier instanceof ParameterDto;
    }

    public GlobalSearchResultsAnalyzer(ParameterManager parameterManager, FunctionManager functionManager, TagAuthFacade tagAuthFacade) {
        this.parameterManager = parameterManager;
        this.functionManager = functionManager;
        this.tagAuthFacade = tagAuthFacade;
    }

    /**
     * Pair of finder code and search category describing the usage that blocks a removal. Both
     * fields may be null, and equals and hashCode cover both.
     */
    private static final class UnifiedDto {
        private final String finderCode;
        private final GlobalSearchCategory category;

        public UnifiedDto(final String finderCode, final GlobalSearchCategory category) {
            this.finderCode = finderCode;
            this.category = category;
        }

        public String getFinderCode() {
            return this.finderCode;
        }

        public GlobalSearchCategory getCategory() {
            return this.category;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof UnifiedDto)) return false;
            final UnifiedDto other = (UnifiedDto) o;
            final Object this$finderCode = this.getFinderCode();
            final Object other$finderCode = other.getFinderCode();
            if (this$finderCode == null ? other$finderCode != null : !this$finderCode.equals(other$finderCode))
                return false;
            final Object this$category = this.getCategory();
            final Object other$category = other.getCategory();
            if (this$category == null ? other$category != null : !this$category.equals(other$category)) return false;
            return true;
        }

        public int hashCode() {
            // Hashing uses the constants 59 and 43, with 43 for a null field, so two instances
            // that compare equal always hash alike.
            final int PRIME = 59;
            int result = 1;
            final Object $finderCode = this.getFinderCode();
            result = result * PRIME + ($finderCode == null ? 43 : $finderCode.hashCode());
            final Object $category = this.getCategory();
            result = result * PRIME + ($category == null ? 43 : $category.hashCode());
            return result;
        }

        public String toString() {
            return "GlobalSearchResultsAnalyzer.UnifiedDto(finderCode=" + this.getFinderCode() + ", category=" + this.getCategory() + ")";
        }
    }

    /**
     * Wraps one SnapshotSearchResult and applies the force-delete flags captured at construction.
     * Every write goes through its methods, and unwrap hands out the collected result.
     */
    private static class ForceCheckedSnapshotSearchResult {

        /**
         * Message builders for four categories; a usage in any other category yields an empty
         * message.
         */
        private static final Map<GlobalSearchCategory, Function<UnifiedDto, String>>
                AVAILABLE_MESSAGES = ImmutableMap.of(GlobalSearchCategory.PARAMETER,
                dto -> Messages.message("snapshot.import.global.searcher.dependent.parameter", dto.getFinderCode()),
                GlobalSearchCategory.PARAMETER_MATRIX,
                dto -> Messages.message("snapshot.import.global.searcher.dependent.parameter.matrix", dto.getFinderCode()),
                GlobalSearchCategory.FUNCTION,
                dto -> Messages.message("snapshot.import.global.searcher.dependent.function", dto.getFinderCode()),
                GlobalSearchCategory.DOMAIN,
                dto -> Messages.message("snapshot.import.global.searcher.dependent.domain", dto.getFinderCode()));
        private final boolean functionForce;
        private final boolean paramForce;
        private final SnapshotSearchResult snapshotSearchResult = new SnapshotSearchResult();


        /**
         * Both flags are fixed here, so the reader is not consulted again while candidates are
         * added.
         */
        private ForceCheckedSnapshotSearchResult(SnapshotImportConfigurationReader reader) {
            this.functionForce = reader.canForceDeleteFunction();
            this.paramForce = reader.canForceDeleteParameter();
        }

        private void addWithoutRights(Parameterisable elementIdentifier, String message) {
            snapshotSearchResult.addElementWithoutRights(elementIdentifier, message);
        }

        /**
         * A used function with function force on, or a used parameter with parameter force on,
         * goes into the removal list with a forced-deletion message. Anything else is recorded as
         * not removable, with a message naming the dependency. For example, with parameter force
         * on and function force off, a used function still gets a dependency message.
         */
        private void addElementWithCheck(Parameterisable elementIdentifier, UnifiedDto dependencyName) {
            if (functionForce && elementIdentifier instanceof FunctionDto) {
                addFunction(SnapshotSearchResult.ParametrisedSnapshotElement
                        .withMessage(elementIdentifier, Messages.message("snapshot.import.global.searcher.forced.deletion")));
                return;
            }
            if (paramForce && elementIdentifier instanceof ParameterDto) {
                addParameter(SnapshotSearchResult.ParametrisedSnapshotElement
                        .withMessage(elementIdentifier, Messages.message("snapshot.import.global.searcher.forced.deletion")));
                return;
            }
            val conflictMessage = buildDependencyMessage(dependencyName);
            snapshotSearchResult.addDependedElementsMessages(elementIdentifier, conflictMessage);
        }

        /**
         * Elements that are neither functions nor parameters are not recorded at all.
         */
        private void addElement(Parameterisable elementIdentifier) {
            if (elementIdentifier instanceof FunctionDto) {
                addFunction(SnapshotSearchResult.ParametrisedSnapshotElement.of(elementIdentifier));
                return;
            }
            if (elementIdentifier instanceof ParameterDto)
                addParameter(SnapshotSearchResult.ParametrisedSnapshotElement.of(elementIdentifier));
        }

        private void addFunction(SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding function:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.FUNCTION, parametrisedSnapshotElement);
        }

        private void addParameter(SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding parameter:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.PARAM, parametrisedSnapshotElement);
        }

        /**
         * The message is looked up by the usage's category. An unmapped category logs an error and
         * returns "", and the element is still recorded as not removable.
         */
        private String buildDependencyMessage(UnifiedDto dto) {
            val mappingMessage = AVAILABLE_MESSAGES.get(dto.category);
            if (mappingMessage == null) {
                log.error("There is missing message for {}", dto);
                return "";
            }
            val dependencyMessage = mappingMessage.apply(dto);
            log.trace("created depended elements message:{}", dependencyMessage);
            return dependencyMessage;
        }

        /**
         * Returns the live instance the wrapper has been filling, not a copy.
         */
        private SnapshotSearchResult unwrap() {
            return snapshotSearchResult;
        }
    }
}
