/*
 * Converts between FunctionDto and FunctionModel. The static create turns a DTO into a model with
 * category names sorted. The instance create methods build a DTO from a model: category names are
 * resolved to existing tags through ImportTagUtils, and region info, when given, is applied
 * through a RegionHelperImpl built from the RegionService. Tag and region lookups need the
 * collaborators passed to the constructor.
 */
package pl.dormezo.mpp.snapshot.model;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

public class FunctionModelFactory {

    /**
     * Only checked for null before tag lookups; the lookups themselves go through importTagUtils.
     */
    private final TagService tagService;
    private final ImportTagUtils importTagUtils;

    private RegionHelper regionHelper;

    public FunctionModelFactory(RegionService regionService, TagService tagService, ImportTagUtils importTagUtils) {
        this.tagService = tagService;
        this.importTagUtils = importTagUtils;
        regionHelper = new RegionHelperImpl(regionService);
    }

    /**
     * Sorting the category names keeps the model's order stable whatever order the DTO's
     * categories come in.
     */
    public static FunctionModel create(FunctionDto functionDto) {
        FunctionModel model = new FunctionModel();
        model.setCode(functionDto.getCode());
        model.setImplementation(functionDto.getImpl());
        model.setCategories(getCategories(functionDto.getCategories()));
        model.setLogLevel(functionDto.getLogLevel());
        model.setDescription(functionDto.getDescription());
        return model;
    }

    private static List<String> getCategories(Collection<TagDto> categories) {
        return categories.stream()
                .map(TagDto::getName)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Builds a DTO without any region info.
     */
    public FunctionDto create(FunctionModel model) {
        return create(model, null);
    }

    /**
     * The type is read from the implementation, so a model without one throws
     * NullPointerException. The log level is copied only when set, so the DTO otherwise keeps its
     * own default. Region info is applied last, only when regionInfo is given.
     */
    public FunctionDto create(FunctionModel model, ParFunRegionInfoModel regionInfo) {
        FunctionDto functionDto = new FunctionDto();
        functionDto.setName(model.getCode());
        functionDto.setImpl(model.getImplementation());
        functionDto.addCategories(getCategories(model.getCategories()));
        functionDto.setType(model.getImplementation().getType());
        functionDto.setDescription(model.getDescription());
        if (model.getLogLevel() != null) {
            functionDto.setLogLevel(model.getLogLevel());
        }
        if (regionInfo != null) {
            setRegion(regionInfo, functionDto);
        }
        return functionDto;
    }

    /**
     * The helper gets a supplier that returns the DTO being built, and sets its region from the
     * model.
     */
    private void setRegion(ParFunRegionInfoModel model, FunctionDto functionDto) {
        if (regionHelper == null) {
            throw new IllegalStateException("region service cannot be null!");
        }
        regionHelper.setRegion(model, () -> functionDto);
    }

    /**
     * The tagService check runs first, so an empty list still throws when the service is null. A
     * null or empty list gives an empty mutable set. Otherwise the tags found by
     * importTagUtils.getExistingTags are copied into a new HashSet.
     */
    private Set<TagDto> getCategories(List<String> categories) {
        if (tagService == null) {
            throw new IllegalStateException("tag service cannot be null!");
        }

        if (CollectionUtils.isEmpty(categories)) {
            return Sets.newHashSet();
        }

        return new HashSet<>(importTagUtils.getExistingTags(categories));

    }
}
