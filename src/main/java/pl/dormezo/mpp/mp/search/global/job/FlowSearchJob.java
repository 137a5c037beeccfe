/*
 * Searches the flows available for the current profile for each lowercased search value and puts
 * one result entry per matching flow onto the queue held by GlobalSearchJob. search loads the flow
 * list once from the facade, optionally drops the elements named in the extra filters, and then
 * runs up to three passes in a fixed order: flow codes, flow bodies and flow tags, each enabled by
 * the category configuration. Every pass loops over search values on the outside and flows on the
 * inside, builds an entry carrying a match count, and hands it to sendFoundEntry, which ends the
 * whole job by throwing once the entry limit is reached.
 */
package pl.dormezo.mpp.mp.search.global.job;

import io.oblevik.runtime.helper.StrUtil;

import java.util.Collection;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

public class FlowSearchJob extends GlobalSearchJob {

  private static final Logger log = LoggerFactory.getLogger(FlowSearchJob.class);
  /**
   * Passed unchanged to the facade on every flow lookup; the base class does not use it.
   */
  private final String profileCode;

  public FlowSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
                       Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext, String profileCode) {
    super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    this.profileCode = profileCode;
  }

  /**
   * Counts the flow's tags whose names pass tagMatches, so with exact search the value "tag"
   * counts a tag named "tag" but not one named "my-tag"; the result is the match count of a tag
   * entry.
   */
  private int getNumberOfTagsMatched(String searchValue, FunctionDto flow) {
    return (int) flow.getCategories()
                     .stream()
                     .map(TagDto::getName)
                     .filter(category -> tagMatches(category, searchValue))
                     .count();
  }

  @Override
  void search(Collection<String> searchValues) {
    // Loaded once and reused by all three passes, so the facade is queried once per job.
    var flows = getFlows();

    if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FLOW_CODE)) {
      searchInFlowCodes(searchValues, flows);
    }
    if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FLOW_BODY)) {
      searchInFlowBody(searchValues, flows);
    }
    if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FLOW_TAG)) {
      searchInFlowTags(searchValues, flows);
    }
  }

  private void searchInFlowCodes(Collection<String> searchValues, Collection<FunctionDto> flows) {
    searchValues.forEach(searchValue -> flows.forEach(flowDto -> {
      // A flow is selected by containsSearchValue (substring with like search, whole-code equality
      // otherwise), while the recorded count comes from countMatches.
      if (flowCodeContainsSearchValue(flowDto.getCode(), searchValue)) {
        var entry = createFlowSearchEntryBuilder(flowDto, countMatches(flowDto.getCode(), searchValue),
                GlobalSearchElement.FLOW_CODE).build();
        sendFoundEntry(entry);
      }
    }));
  }

  private void searchInFlowTags(Collection<String> searchValues, Collection<FunctionDto> flows) {
    searchValues.forEach(searchValue -> flows.forEach(flowDto -> {
      if (containsTag(searchValue, flowDto)) {
        var entry = createFlowSearchEntryBuilder(flowDto, getNumberOfTagsMatched(searchValue, flowDto), GlobalSearchElement.FLOW_TAG).build();
        sendFoundEntry(entry);
      }
    }));
  }

  private boolean containsTag(String searchValue, FunctionDto flowDto) {
    return flowDto.getCategories().stream().anyMatch(tag -> tagMatches(tag.getName(), searchValue));
  }

  private void searchInFlowBody(Collection<String> searchValues, Collection<FunctionDto> flows) {
    searchValues.forEach(searchValue -> searchForValueInFlowBodies(searchValue, flows));
  }

  private void searchForValueInFlowBodies(String searchValue, Collection<FunctionDto> flows) {
    log.debug("searching in flow's body for:{}", searchValue);
    for (var flowDto : flows) {
      // A flow without an implementation yields a null body, and commons-lang countMatches returns
      // 0 for null, so such flows are skipped.
      var body = getLowerCasedFlowBody(flowDto);
      // This is a plain substring count whatever likeSearch is; both sides are lowercase because
      // run lowercases the search values and the body is lowercased here.
      int matchesCount = countOccurrences(searchValue, body);
      if (!foundSomething(matchesCount))
        continue;

      var entry = createFlowSearchEntryBuilder(flowDto, matchesCount, GlobalSearchElement.FLOW_BODY)
              .searchValue(searchValue)
              .build();
      sendFoundEntry(entry);
      // Only the body pass honours stopOnFirstMatch, and the break ends the scan for this search
      // value alone; the next value starts again from the first flow.
      if (stopOnFirstMatch) {
        log.info("Break on first match for searchValue: {}", searchValue);
        break;
      }
    }
  }

  private int countOccurrences(String searchValue, String searchedText) {
    return StringUtils.countMatches(searchedText, searchValue);
  }

  private boolean flowCodeContainsSearchValue(String flowCode, String searchValue) {
    return containsSearchValue(flowCode, searchValue);
  }

  private Collection<FunctionDto> getFlows() {
    // Without extra filters the facade's collection is returned as is; otherwise a new list keeps
    // only the flows not listed as filtered out.
    if (extraFilters == null) {
      return searchFacade.getAllFlows(considerAllPossiblePerspectives, profileCode);
    }
    return searchFacade.getAllFlows(considerAllPossiblePerspectives, profileCode)
                       .stream()
                       .filter(this::isThisElementNotFiltered)
                       .collect(Collectors.toList());
  }

  private String getLowerCasedFlowBody(FunctionDto flow) {
    FunctionImplDto impl = flow.getImpl();
    return impl == null ? null : StrUtil.lowercase(impl.getBody());
  }

  private boolean foundSomething(int matchesCount) {
    return matchesCount > 0;
  }

  /**
   * Returns the builder rather than the built entry so the body pass can add the searchValue
   * before calling build.
   */
  private GlobalSearchEntry.GlobalSearchEntryBuilder createFlowSearchEntryBuilder(FunctionDto flow, int matchesCount,
                                                                                  GlobalSearchElement element) {
    return GlobalSearchEntry.builder()
                            .globalSearchJobId(globalSearchJobId)
                            .category(GlobalSearchCategory.FLOW)
                            .element(element)
                            .entry(flow)
                            .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount);
  }

  @Override
  public GlobalSearchCategory getCategory() {
    return GlobalSearchCategory.FLOW;
  }
}
