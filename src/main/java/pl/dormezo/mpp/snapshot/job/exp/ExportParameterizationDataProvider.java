/*
 * Fetches all elements from a ParameterizationService and narrows them by the code-prefix and tag
 * filters read from an ElementConfiguration. getData reads the filter sets once through
 * FilterUtils and builds both predicates before the stream starts. An element is kept only if it
 * passes both predicates. The session-export flag only sets the negated first argument of getAll.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import javax.validation.constraints.NotNull;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;

/**
 * Util class which provides data for snapshot collection from parameterization services.
 * It handles preparing and filtering the data
 */
public class ExportParameterizationDataProvider {

    /**
     * Pseudo-tag id: a filter tag with this id matches elements that have no categories.
     */
    public static final Integer WITHOUT_TAGS_ID = -1;
    public static final String WITHOUT_TAGS_NAME = "<without-tags>";

    private ExportParameterizationDataProvider() {
        // util class
    }

    public static <T extends Parameterisable & GroupElement> Stream<T> getData(@NotNull ParameterizationService<T> service,
                                                                               @NotNull ElementConfiguration elementConfiguration) {
        boolean sessionExport = FilterUtils.isSessionExport(elementConfiguration);
        Set<String> startWithCodeFilterValues = FilterUtils.getStartWithCodeFilterValues(elementConfiguration);
        Set<TagDto> containsTagsFilterValues = FilterUtils.getContainsTagsFilterValues(elementConfiguration);

        Predicate<T> startWithCodeFilter = createStartWithCodeFilter(startWithCodeFilterValues);
        Predicate<T> containsTagsFilter = createContainsTagFilter(containsTagsFilterValues);

        // The filters are lazy and run only when the caller consumes the returned stream.
        return service.getAll(!sessionExport, true)
                .filter(startWithCodeFilter)
                .filter(containsTagsFilter);
    }

//@formatter:off
    private static <T extends Parameterisable> Predicate<T> createStartWithCodeFilter(Set<String> filter) {
        // An empty set accepts every element; otherwise one matching prefix is enough.
        // StringUtils.startsWith is null-safe, so a null code fails every non-null prefix.
        return param -> filter.isEmpty()
                || filter.stream()
                    .anyMatch(f -> StringUtils.startsWith(param.getCode(), f));
    }

    private static <T extends Parameterisable> Predicate<T> createContainsTagFilter(Set<TagDto> filter) {
        // With filter {A, tag with id -1}, an element tagged {B} fails, one tagged {A, B} passes,
        // and one with no categories passes through the pseudo-tag.
        return param -> filter.isEmpty()
                || filter.stream()
                    .anyMatch(f -> param.getCategories().contains(f) ||
                                    (WITHOUT_TAGS_ID.equals(f.getId()) && param.getCategories().isEmpty()));
    }
//@formatter:on

}
