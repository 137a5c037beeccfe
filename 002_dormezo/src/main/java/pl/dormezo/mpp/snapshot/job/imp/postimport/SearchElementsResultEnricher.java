/*
 * Folds the analyzer's SnapshotSearchResult into a snapshot import result as REMOVAL entries on
 * the function and parameter jobs. Elements blocked by a dependency become WARNING, accepted
 * removals become OK, and elements lacking rights become ERROR. Each job that is present gets its
 * entries appended in that order, and its own status is recalculated. The status of the whole
 * result is recomputed last. If all three collections are empty, nothing is touched.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;

@Service
public class SearchElementsResultEnricher implements ResultEnricher<SnapshotSearchResult> {

    private static final Logger log = LoggerFactory.getLogger(SearchElementsResultEnricher.class);
    /**
     * Both mappers build an identifier from the same four values: code, profile code, region code
     * and region version number.
     */
    private static final Function<Parameterisable, ParameterIdentifier>
            PARAMETER_MAPPER = parameterisable -> new ParameterIdentifier(parameterisable.getCode(),
            parameterisable.getProfileCode(), parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber()
    );
    private static final Function<Parameterisable, FunctionIdentifier>
            FUNCTION_MAPPER = parameterisable -> new FunctionIdentifier(parameterisable.getCode(),
            parameterisable.getProfileCode(), parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber());

    /**
     * Enrich import result with found search result.
     * <ol>
     *     <li>Elements for removal that can't be removed</li>
     *     <li>Elements for removal that are accepted for removal</li>
     *     <li>Elements for removal that can't be removed because of missing rights</li>
     * </ol>
     *
     * @param result                 snapshot import result
     * @param elementsForEnrichment elements that were found during search based on elements for removal
     */
    @Override
    public void enrichResult(SnapshotImportResult result, SnapshotSearchResult elementsForEnrichment) {
        log.debug("enriching result with found elements from global search");
        // CollectionUtils.isEmpty also treats null as empty. On this early exit no job or overall
        // status is recalculated.
        if (CollectionUtils.isEmpty(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages()) &&
                CollectionUtils.isEmpty(elementsForEnrichment.getElementsToBeRemoved()) &&
                CollectionUtils.isEmpty(elementsForEnrichment.getElementsWithoutRightsWithMessages())) {
            log.debug("nothing to enrich");
            return;
        }
        //enrich function job results
        result.getJobResults().computeIfPresent(SnapshotElement.FUNCTION,
                (key, value) -> enrichFunctionResult(elementsForEnrichment, (FunctionJobResult) value));
        //enrich parameter job results
        result.getJobResults().computeIfPresent(SnapshotElement.PARAM,
                (key, value) -> enrichParameterResult(elementsForEnrichment, (ParameterJobResult) value));
        //recalculate job statuses
        result.recalculateStatusAfterCleaningElements();
        log.debug("enriching result with found elements from global search");
    }

    /**
     * The blocked and no-rights maps hold parameters and functions together and are filtered by
     * type here. The accepted list is already kept per SnapshotElement.PARAM.
     */
    private ParameterJobResult enrichParameterResult(SnapshotSearchResult elementsForEnrichment, ParameterJobResult value) {
        //build dependent parameter job result
        val parameterImportResults = buildDependentParametersResult(
                elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());
        //append elements that are accepted for removal
        parameterImportResults.addAll(buildDependentParametersResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.PARAM)));
        //append elements that can't be removed because of missing rights
        parameterImportResults.addAll(buildNoRightsParametersResult(elementsForEnrichment.getElementsWithoutRightsWithMessages()));
        // Results are appended before the job status is recalculated, so the new WARNING, OK and
        // ERROR entries count towards it.
        value.addImportResults(parameterImportResults);
        value.recalculateOverallJobStatus();
        return value;
    }


    /**
     * Mirrors the parameter path: blocked (WARNING), then accepted (OK), then no-rights (ERROR),
     * all read through SnapshotElement.FUNCTION or filtered to FunctionDto.
     */
    private FunctionJobResult enrichFunctionResult(SnapshotSearchResult elementsForEnrichment, FunctionJobResult value) {
        //build dependent function job result
        val functionImportResults = buildDependentFunctionsResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());
        //append elements that are accepted for removal
        functionImportResults.addAll(buildDependentFunctionsResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.FUNCTION)));
        //append elements that can't be removed because of missing rights
        functionImportResults.addAll(buildNoRightsFunctionsResult(elementsForEnrichment.getElementsWithoutRightsWithMessages()));
        value.addImportResults(functionImportResults);
        value.recalculateOverallJobStatus();
        return value;
    }

    /**
     * Accepted function removals, each mapped to an OK result.
     */
    private List<FunctionImportResult> buildDependentFunctionsResult(List<SnapshotSearchResult.ParametrisedSnapshotElement> elementsToBeRemoved) {
        return elementsToBeRemoved.stream().map(this::mapSearchEntryToFunctionImportResult).collect(Collectors.toList());
    }

    /**
     * Accepted parameter removals, each mapped to an OK result.
     */
    private List<ParameterImportResult> buildDependentParametersResult(List<SnapshotSearchResult.ParametrisedSnapshotElement> elementsToBeRemoved) {
        return elementsToBeRemoved.stream().map(this::mapSearchEntryToParameterImportResult).collect(Collectors.toList());
    }

    /**
     * Keeps only ParameterDto keys; the function variant keeps FunctionDto keys, so keys of any
     * other type appear in neither job.
     */
    private List<ParameterImportResult> buildDependentParametersResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet()
                .stream()
                .filter(e -> e.getKey() instanceof ParameterDto)
                .map(this::mapSearchEntryToParameterImportResult)
                .collect(Collectors.toList());
    }

    private List<FunctionImportResult> buildDependentFunctionsResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet()
                .stream()
                .filter(e -> e.getKey() instanceof FunctionDto)
                .map(this::mapSearchEntryToFunctionImportResult)
                .collect(Collectors.toList());
    }

    /**
     * Entries lacking rights, kept only for ParameterDto keys and mapped to ERROR results carrying
     * the missing-rights message.
     */
    private List<ParameterImportResult> buildNoRightsParametersResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet()
                .stream()
                .filter(e -> e.getKey() instanceof ParameterDto)
                .map(this::mapNoRightsEntryToParameterImportResult)
                .collect(Collectors.toList());
    }

    /**
     * Entries lacking rights, kept only for FunctionDto keys and mapped to ERROR results.
     */
    private List<FunctionImportResult> buildNoRightsFunctionsResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet()
                .stream()
                .filter(e -> e.getKey() instanceof FunctionDto)
                .map(this::mapNoRightsEntryToFunctionImportResult)
                .collect(Collectors.toList());
    }

    /**
     * Map element to parameter import result
     *
     * @param parametrisedSnapshotElement parametrised element found during search
     * @return parameter import result
     */
    private ParameterImportResult mapSearchEntryToParameterImportResult(SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
        // An accepted parameter removal is OK. Its message is the element's own, e.g. the
        // forced-deletion text when force applied, and its path is the element code.
        val element = parametrisedSnapshotElement.getElement();
        val pId = PARAMETER_MAPPER.apply(element);
        return new ParameterImportResult(GeneralImportStatus.OK, pId, parametrisedSnapshotElement.getMessage(),
                element.getCode(), ImportResult.ImportAction.REMOVAL);
    }

    /**
     * Mapper between entry and parameter import result
     *
     * @param entry map entry
     * @return parameter import result
     */
    private ParameterImportResult mapSearchEntryToParameterImportResult(Map.Entry<Parameterisable, String> entry) {
        // A blocked parameter becomes a WARNING whose message is the dependency text built by the
        // analyzer.
        val pId = PARAMETER_MAPPER.apply(entry.getKey());
        return new ParameterImportResult(GeneralImportStatus.WARNING, pId,
                entry.getValue(), pId.getParameterCode(), ImportResult.ImportAction.REMOVAL);
    }

    /**
     * Map element to function import result
     *
     * @param parametrisedSnapshotElement function element
     * @return function import result
     */
    private FunctionImportResult mapSearchEntryToFunctionImportResult(SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
        // An accepted function removal is OK with the element's message, and its path is the
        // element code.
        Parameterisable element = parametrisedSnapshotElement.getElement();
        val fId = FUNCTION_MAPPER.apply(element);
        return new FunctionImportResult(GeneralImportStatus.OK,
                ImportResult.ImportAction.REMOVAL,
                fId,
                parametrisedSnapshotElement.getMessage()).withPath(element.getCode());
    }

    /**
     * Mapper between entry and function import result
     *
     * @param entry map entry
     * @return function import result
     */
    private FunctionImportResult mapSearchEntryToFunctionImportResult(Map.Entry<Parameterisable, String> entry) {
        // A blocked function becomes a WARNING carrying the dependency text, with the identifier's
        // function code as path.
        val fId = FUNCTION_MAPPER.apply(entry.getKey());
        return new FunctionImportResult(GeneralImportStatus.WARNING,
                ImportResult.ImportAction.REMOVAL,
                fId,
                entry.getValue()).withPath(fId.getFunctionCode());
    }

    /**
     * A parameter lacking rights becomes an ERROR whose message lists the missing rights.
     */
    private ParameterImportResult mapNoRightsEntryToParameterImportResult(Map.Entry<Parameterisable, String> entry) {
        val pId = PARAMETER_MAPPER.apply(entry.getKey());
        return new ParameterImportResult(GeneralImportStatus.ERROR, pId,
                entry.getValue(), pId.getParameterCode(), ImportResult.ImportAction.REMOVAL);
    }

    /**
     * A function lacking rights becomes an ERROR with the missing-rights message, with the
     * identifier's function code as path.
     */
    private FunctionImportResult mapNoRightsEntryToFunctionImportResult(Map.Entry<Parameterisable, String> entry) {
        val fId = FUNCTION_MAPPER.apply(entry.getKey());
        return new FunctionImportResult(GeneralImportStatus.ERROR,
                ImportResult.ImportAction.REMOVAL,
                fId,
                entry.getValue()).withPath(fId.getFunctionCode());
    }
}
