/*
 * Searches the functions available for the current profile for each lowercased search value and
 * sends one entry per matching function to the queue held by GlobalSearchJob. search loads the
 * functions once, optionally filtered by the extra filters, and then runs the code, body and tag
 * passes in that order, each enabled by the category configuration. Each pass loops over search
 * values on the outside and functions on the inside and sends an entry with its match count. The
 * body pass reads a flag from the FUNCTION_BODY additional config once, and uses it to choose
 * between regex counting, shaped by likeSearch, and the shared countMatches of the base class.
 */
package pl.dormezo.mpp.mp.search.global.job;

import io.oblevik.runtime.helper.StrUtil;

import java.util.Collection;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

public class FunctionSearchJob extends GlobalSearchJob {

  private static final Logger log = LoggerFactory.getLogger(FunctionSearchJob.class);
  /**
   * Passed unchanged to the facade on every function lookup; the base class does not use it.
   */
  private final String profileCode;

  public FunctionSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
                           Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext, String profileCode) {
    super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    this.profileCode = profileCode;
  }

  /**
   * Counts the function's tags whose names pass tagMatches, e.g. with exact search "tag" counts a
   * tag "tag" but not "my-tag"; the result is the match count of a tag entry.
   */
  private int getNumberOfTagsMatched(String searchValue, FunctionDto functionDto) {
    return (int) functionDto.getCategories()
            .stream()
            .map(TagDto::getName)
            .filter(category -> tagMatches(category, searchValue))
            .count();
  }

  @Override
  void search(Collection<String> searchValues) {
    var functions = getFunctions();

    if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FUNCTION_CODE)) {
      searchInFunctionCodes(searchValues, functions);
    }
    if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FUNCTION_BODY)) {
      // Read once per job, not once per value or function; a missing flag becomes false through
      // BooleanUtils.toBoolean, and a value of another type fails the cast and ends the job with
      // an error entry.
      boolean regexSearch = isRegexSearch();
      searchInFunctionBody(searchValues, functions, regexSearch);
    }
    if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FUNCTION_TAG)) {
      searchInFunctionTags(searchValues, functions);
    }
  }

  private void searchInFunctionCodes(Collection<String> searchValues, Collection<FunctionDto> functions) {
    searchValues.forEach(searchValue -> functions.forEach(functionDto -> {
      // The code pass selects by count alone, so with exact search a code matches when the value
      // stands as its own token; "calc" in "rate-calc" does not count because of the hyphen.
      int matches = countMatches(functionDto.getCode(), searchValue);
      if (matches > 0) {
        var entry = createFunctionSearchEntryBuilder(functionDto, matches, GlobalSearchElement.FUNCTION_CODE).build();
        sendFoundEntry(entry);
      }
    }));
  }

  private void searchInFunctionTags(Collection<String> searchValues, Collection<FunctionDto> functions) {
    searchValues.forEach(searchValue -> functions.forEach(functionDto -> {
      if (containsTag(searchValue, functionDto)) {
        var entry = createFunctionSearchEntryBuilder(functionDto, getNumberOfTagsMatched(searchValue, functionDto), GlobalSearchElement.FUNCTION_TAG).build();
        sendFoundEntry(entry);
      }
    }));
  }

  private boolean containsTag(String searchValue, FunctionDto functionDto) {
    return functionDto.getCategories().stream().anyMatch(tag -> tagMatches(tag.getName(), searchValue));
  }

  private boolean isRegexSearch() {
    return BooleanUtils.toBoolean((Boolean) categoryConfiguration.getAdditionalConfig(GlobalSearchElement.FUNCTION_BODY,
            CategoryConfiguration.AdditionalConfigKey.REGEX_SEARCH_FUNCTION_BODY));
  }

  private void searchInFunctionBody(Collection<String> searchValues, Collection<FunctionDto> functions, boolean regexSearch) {
    searchValues.forEach(searchValue -> searchForValueInFunctionBodies(searchValue, functions, regexSearch));
  }

  private void searchForValueInFunctionBodies(String searchValue, Collection<FunctionDto> functions, boolean regexSearch) {
    log.debug("searching in function's body for:{}", searchValue);
    for (var functionDto : functions) {
      var body = getLowerCasedFunctionBody(functionDto);
      // In regex mode the search value is read as a pattern; otherwise countMatches applies like
      // or exact matching. Both texts are lowercase at this point.
      int matchesCount = regexSearch ? regexCountOccurrences(searchValue, body) : countMatches(body, searchValue);
      if (!foundSomething(matchesCount))
        continue;

      var entry = createFunctionSearchEntryBuilder(functionDto, matchesCount, GlobalSearchElement.FUNCTION_BODY)
              .searchValue(searchValue)
              .build();
      sendFoundEntry(entry);
      // Only the body pass honours stopOnFirstMatch, and the break ends the scan for this search
      // value only; the next value starts again from the first function.
      if (stopOnFirstMatch) {
        log.info("Break on first match for searchValue: {}", searchValue);
        break;
      }
    }
  }

  private int regexCountOccurrences(String searchValue, String searchedText) {
    // A function without an implementation gives 0 before any pattern is compiled.
    if (searchedText == null) {
      return 0;
    }
    // Compiled anew for each function, without the cache the base class uses for exact patterns;
    // an invalid pattern throws PatternSyntaxException, which run reports as an error entry.
    Pattern pattern = getSearchPattern(searchValue);
    Matcher matcher = pattern.matcher(searchedText);
    return getFoundMatchesCount(matcher);
  }

  /**
   * Without extra filters the facade's collection is returned as is; otherwise a new list keeps
   * only the functions not listed as filtered out.
   */
  private Collection<FunctionDto> getFunctions() {
    if (extraFilters == null) {
      return searchFacade.getAllFunctions(considerAllPossiblePerspectives, profileCode);
    }
    return searchFacade.getAllFunctions(considerAllPossiblePerspectives, profileCode)
            .stream()
            .filter(this::isThisElementNotFiltered)
            .collect(Collectors.toList());
  }

  private Pattern getSearchPattern(String searchValue) {
    return Pattern.compile(getRegex(likeSearch, searchValue));
  }

  /**
   * Like mode wraps the value in lazy .*? so that each find covers text up to and including one
   * occurrence. Exact mode rejects a word character or dot directly before or after the value;
   * searching x in "x.y x" counts only the last x, giving 1. Unlike the base exact pattern, a
   * hyphen counts as a boundary here, and the value is not quoted, so its regex syntax applies.
   */
  private String getRegex(boolean likeSearch, String searchValue) {
    return likeSearch ? ".*?" + searchValue + ".*?" :
            "(?<![\\w.])" + searchValue + "(?![\\w.])";
  }

  private String getLowerCasedFunctionBody(FunctionDto function) {
    FunctionImplDto impl = function.getImpl();
    if (impl == null) {
      return null;
    }
    return StrUtil.lowercase(impl.getBody());
  }

  /**
   * Counts successive non-overlapping finds until find fails; a pattern that matches empty text,
   * such as like mode with an empty value, is counted at every position where it matches.
   */
  private int getFoundMatchesCount(Matcher matcher) {
    int foundMatches = 0;
    while (matcher.find()) {
      foundMatches++;
    }
    return foundMatches;
  }

  private boolean foundSomething(int matchesCount) {
    return matchesCount > 0;
  }

  /**
   * Returns the builder rather than the built entry so the body pass can add the searchValue
   * before calling build.
   */
  private GlobalSearchEntry.GlobalSearchEntryBuilder createFunctionSearchEntryBuilder(FunctionDto function, int matchesCount,
                                                                                      GlobalSearchElement element) {
    return GlobalSearchEntry.builder()
            .globalSearchJobId(globalSearchJobId)
            .category(GlobalSearchCategory.FUNCTION)
            .element(element)
            .entry(function)
            .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount);
  }

  @Override
  public GlobalSearchCategory getCategory() {
    return GlobalSearchCategory.FUNCTION;
  }
}
