/*
 * Folds a global-search outcome into a snapshot import result by appending removal entries to the
 * function, parameter and flow job results already present. The public entry point routes the
 * search lists and message maps through builder methods that pick entries by element kind and then
 * through mappers that set a status from the entry's source. Elements due for removal become OK,
 * elements that can't be removed become WARNING, and elements without rights become ERROR. Each
 * job result recalculates its own status, and then the snapshot result recalculates its overall
 * status.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import pl.dormezo.mpp.snapshot.job.imp.result.FlowJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;

/**
 * Enricher adding to the import result the dependent elements, the elements that can't be removed and the elements
 * without rights, as found by the global search.
 */
@Service
public class SearchElementsResultEnricher implements ResultEnricher<SnapshotSearchResult> {

  private static final Logger log = LoggerFactory.getLogger(SearchElementsResultEnricher.class);

  /**
   * Builds a parameter identifier from the element's code, profile code, region code and region
   * version number, so any Parameterisable key can be mapped whatever its concrete class.
   */
  private static final Function<Parameterisable, ParameterIdentifier> PARAMETER_MAPPER =
      parameterisable -> new ParameterIdentifier(parameterisable.getCode(), parameterisable.getProfileCode(),
          parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber());

  /**
   * Uses the same four fields in the same order as the parameter mapper, but produces a function
   * identifier for both plain functions and flows.
   */
  private static final Function<Parameterisable, FunctionIdentifier> FUNCTION_MAPPER =
      parameterisable -> new FunctionIdentifier(parameterisable.getCode(), parameterisable.getProfileCode(),
          parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber());

  @Override
  public void enrichResult(SnapshotImportResult result, SnapshotSearchResult elementsForEnrichment) {
    log.debug("enriching result with found elements from global search");

    // Returns early when the search found nothing, so job results and statuses stay untouched;
    // only the removal list for all kinds is checked here, while the later steps read per-kind
    // removal lists.
    if (CollectionUtils.isEmpty(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages()) &&
        CollectionUtils.isEmpty(elementsForEnrichment.getElementsToBeRemoved()) &&
        CollectionUtils.isEmpty(elementsForEnrichment.getElementsWithoutRightsWithMessages())) {
      log.debug("nothing to enrich");
      return;
    }

    // computeIfPresent only enriches job results the import already created; a missing kind gets
    // no entry. Each lambda returns the same non-null object, so the map entry is kept. The casts
    // rely on each key mapping to its matching job-result class.
    result.getJobResults()
        .computeIfPresent(SnapshotElement.FUNCTION,
            (key, value) -> enrichFunctionResult(elementsForEnrichment, (FunctionJobResult) value));
    result.getJobResults()
        .computeIfPresent(SnapshotElement.PARAM,
            (key, value) -> enrichParameterResult(elementsForEnrichment, (ParameterJobResult) value));
    result.getJobResults().computeIfPresent(SnapshotElement.FLOW,
        (key, value) -> enrichFlowResult(elementsForEnrichment, (FlowJobResult) value));

    // Runs after all three job results have been updated, so the overall status reflects the newly
    // added WARNING and ERROR entries.
    result.recalculateStatusAfterCleaningElements();

    log.debug("enriching result with found elements from global search");
  }

  private ParameterJobResult enrichParameterResult(SnapshotSearchResult elementsForEnrichment,
      ParameterJobResult value) {
    // The can't-be-removed map holds every element kind; this overload keeps only ParameterDto
    // keys, so function and flow entries are not counted here.
    List<ParameterImportResult> parameterImportResults =
        buildDependentParametersResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());

    parameterImportResults
        .addAll(buildDependentParametersResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.PARAM)));
    parameterImportResults.addAll(buildNoRightsParametersResult(elementsForEnrichment.getElementsWithoutRightsWithMessages()));

    value.addImportResults(parameterImportResults);
    // Recomputed after adding entries, because new WARNING or ERROR rows can change the job's
    // status.
    value.recalculateOverallJobStatus();

    return value;
  }

  /**
   * Passes false as the flow flag, so this job result receives only functions whose type is not
   * FLOW.
   */
  private FunctionJobResult enrichFunctionResult(SnapshotSearchResult elementsForEnrichment, FunctionJobResult value) {
    List<FunctionImportResult> functionImportResults =
        buildDependentFunctionsResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages(), false);

    functionImportResults
        .addAll(buildDependentFunctionsResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.FUNCTION)));

    functionImportResults
        .addAll(buildNoRightsFunctionsResult(elementsForEnrichment.getElementsWithoutRightsWithMessages(), false));

    value.addImportResults(functionImportResults);
    value.recalculateOverallJobStatus();

    return value;
  }

  /**
   * Can't-be-removed entries and no-rights entries are both split by the flow flag, so each entry
   * lands in only one of the function and flow results.
   */
  private FlowJobResult enrichFlowResult(SnapshotSearchResult elementsForEnrichment, FlowJobResult value) {
    // Example: if the can't-be-removed map holds a ParameterDto and a flow-typed FunctionDto, this
    // call yields only the flow entry as a WARNING; the parameter goes to the parameter result
    // instead.
    List<FunctionImportResult> flowImportResults =
        buildDependentFunctionsResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages(), true);

    flowImportResults
        .addAll(buildDependentFunctionsResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.FLOW)));

    flowImportResults.addAll(buildNoRightsFunctionsResult(elementsForEnrichment.getElementsWithoutRightsWithMessages(), true));

    value.addImportResults(flowImportResults);
    value.recalculateOverallJobStatus();

    return value;
  }

  /**
   * Takes the list overload, which maps every element without filtering, because the caller has
   * already chosen the list by element kind.
   */
  private List<FunctionImportResult> buildDependentFunctionsResult(
      List<SnapshotSearchResult.ParametrisedSnapshotElement> elementsToBeRemoved) {
    return elementsToBeRemoved.stream().map(this::mapSearchEntryToFunctionImportResult).collect(Collectors.toList());
  }

  private List<ParameterImportResult> buildDependentParametersResult(
      List<SnapshotSearchResult.ParametrisedSnapshotElement> elementsToBeRemoved) {
    return elementsToBeRemoved.stream().map(this::mapSearchEntryToParameterImportResult).collect(Collectors.toList());
  }

  /**
   * Keys that are neither parameters nor functions match no builder, so they are dropped from
   * every job result.
   */
  private List<ParameterImportResult> buildDependentParametersResult(Map<Parameterisable, String> elementsWithMessages) {
    return elementsWithMessages.entrySet().stream()
        .filter(e -> e.getKey() instanceof ParameterDto)
        .map(this::mapSearchEntryToParameterImportResult)
        .collect(Collectors.toList());
  }

  /**
   * The pattern binding in the filter both checks the type and casts, so isFlow only ever sees a
   * FunctionDto.
   */
  private List<FunctionImportResult> buildDependentFunctionsResult(Map<Parameterisable, String> elementsWithMessages,
      boolean flow) {
    return elementsWithMessages.entrySet().stream()
        .filter(e -> e.getKey() instanceof FunctionDto functionDto && isFlow(functionDto) == flow)
        .map(this::mapSearchEntryToFunctionImportResult)
        .collect(Collectors.toList());
  }

  /**
   * Keeps the same parameter filter as the dependent builder but maps through the no-rights
   * mapper, which sets ERROR instead of WARNING.
   */
  private List<ParameterImportResult> buildNoRightsParametersResult(Map<Parameterisable, String> elementsWithMessages) {
    return elementsWithMessages.entrySet().stream()
        .filter(e -> e.getKey() instanceof ParameterDto)
        .map(this::mapNoRightsEntryToParameterImportResult)
        .collect(Collectors.toList());
  }

  private List<FunctionImportResult> buildNoRightsFunctionsResult(Map<Parameterisable, String> elementsWithMessages,
      boolean flow) {
    return elementsWithMessages.entrySet().stream()
        .filter(e -> e.getKey() instanceof FunctionDto functionDto && isFlow(functionDto) == flow)
        .map(this::mapNoRightsEntryToFunctionImportResult)
        .collect(Collectors.toList());
  }

  /**
   * Decides between the function and flow results; a function counts as a flow only when its type
   * matches FunctionType.FLOW.
   */
  private boolean isFlow(FunctionDto functionDto) {
    return FunctionType.FLOW.isEqualTo(functionDto.getType());
  }

  /**
   * Entries from the removal list are reported as OK removals and carry the search entry's own
   * message, with the element's code as the path.
   */
  private ParameterImportResult mapSearchEntryToParameterImportResult(
      SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
    Parameterisable element = parametrisedSnapshotElement.getElement();
    ParameterIdentifier pId = PARAMETER_MAPPER.apply(element);
    return new ParameterImportResult(GeneralImportStatus.OK, pId, parametrisedSnapshotElement.getMessage(), element.getCode(),
        ImportResult.ImportAction.REMOVAL);
  }

  /**
   * Map entries here come from the can't-be-removed map, so the status is WARNING and the map
   * value becomes the message.
   */
  private ParameterImportResult mapSearchEntryToParameterImportResult(Map.Entry<Parameterisable, String> entry) {
    ParameterIdentifier pId = PARAMETER_MAPPER.apply(entry.getKey());
    return new ParameterImportResult(GeneralImportStatus.WARNING, pId, entry.getValue(), pId.getParameterCode(),
        ImportResult.ImportAction.REMOVAL);
  }

  private FunctionImportResult mapSearchEntryToFunctionImportResult(
      SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
    Parameterisable element = parametrisedSnapshotElement.getElement();
    FunctionIdentifier fId = FUNCTION_MAPPER.apply(element);
    // withPath is applied to the newly built result, so the path is set to the element code before
    // it is returned.
    return new FunctionImportResult(GeneralImportStatus.OK, ImportResult.ImportAction.REMOVAL, fId,
        parametrisedSnapshotElement.getMessage())
        .withPath(element.getCode());
  }

  private FunctionImportResult mapSearchEntryToFunctionImportResult(Map.Entry<Parameterisable, String> entry) {
    FunctionIdentifier fId = FUNCTION_MAPPER.apply(entry.getKey());
    return new FunctionImportResult(GeneralImportStatus.WARNING, ImportResult.ImportAction.REMOVAL, fId, entry.getValue())
        .withPath(fId.getFunctionCode());
  }

  /**
   * No-rights entries are still recorded with the REMOVAL action, but with status ERROR, which the
   * job and snapshot recalculations then take into account.
   */
  private ParameterImportResult mapNoRightsEntryToParameterImportResult(Map.Entry<Parameterisable, String> entry) {
    ParameterIdentifier pId = PARAMETER_MAPPER.apply(entry.getKey());
    return new ParameterImportResult(GeneralImportStatus.ERROR, pId, entry.getValue(), pId.getParameterCode(),
        ImportResult.ImportAction.REMOVAL);
  }

  private FunctionImportResult mapNoRightsEntryToFunctionImportResult(Map.Entry<Parameterisable, String> entry) {
    FunctionIdentifier fId = FUNCTION_MAPPER.apply(entry.getKey());
    return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.REMOVAL, fId, entry.getValue())
        .withPath(fId.getFunctionCode());
  }
}
