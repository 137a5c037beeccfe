package pl.dormezo.mpp.snapshot.model;

import pl.dormezo.mpp.snapshot.model.ExternalSourceModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterInputLevelModel;
import pl.dormezo.mpp.snapshot.model.ParameterModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterOutputLevelModel;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

/**
 * Factory for creating {@link ParameterModel} instances from {@link ParameterDto} and back.
 */
public class ParameterModelFactory {

    /**
     * Must be set, or getCategories throws IllegalStateException, even though the tag lookup
     * itself goes through importTagUtils.
     */
    private final TagService tagService;

    private final ImportTagUtils importTagUtils;

    /**
     * Always built from the RegionService given to the constructor, so setRegion can reach it
     * whenever region info is supplied.
     */
    private RegionHelper regionHelper;

    public ParameterModelFactory(RegionService regionService, TagService tagService, ImportTagUtils importTagUtils) {
        this.tagService = tagService;
        this.importTagUtils = importTagUtils;
        this.regionHelper = new RegionHelperImpl(regionService);
    }

    /**
     * Creates a {@link ParameterModel} from the given {@link ParameterDto}.
     *
     * @param dto the {@link ParameterDto}
     * @return the created {@link ParameterModel}
     */
    public static ParameterModel create(ParameterDto dto) {
        // The category, input level and output level collections are streamed without a null
        // check, so the DTO must return non-null collections. Level order is kept as in the DTO.
        ParameterModel result = new ParameterModel();
        result.setCode(dto.getCode());
        result.setDescription(dto.getDescription());
        result.setNullable(dto.isNullable());
        result.setDictionary(dto.isDictionary());
        result.setCacheable(dto.isCacheable());
        result.setDistinct(dto.isDistinct());
        result.setSort(dto.getSort());
        result.setMasterName(dto.getMasterName());
        // Only tag names are stored in the model; create(ParameterModel) turns those names back
        // into TagDto objects.
        result.setCategories(getCategories(dto.getCategories(true)));
        result.setExternalSource(createExternalSource(dto));
        result.setInputLevel(getInputLevels(dto.getInputLevels()));
        result.setOutputLevel(getOutputLevels(dto.getOutputLevels()));
        result.setSlave(dto.isSlave());
        result.setLabel(dto.getLabel());
        return result;
    }

    /**
     * Creates an {@link ExternalSourceModel} from the given {@link ParameterDto}.
     *
     * @param dto The {@link ParameterDto} containing external source details
     * @return The created {@link ExternalSourceModel}
     */
    private static ExternalSourceModel createExternalSource(ParameterDto dto) {
        // The model holds no flag of its own. A null external source means "not external", and
        // setExternalSourceProperties sets the flag back to true only when this object is present.
        if (!dto.isExternalSource()) {
            return null;
        }

        ExternalSourceModel result = new ExternalSourceModel();
        result.setExternalDataSource(dto.getExternalDataSource());
        result.setAutoRefresh(dto.isAutoRefresh());
        result.setAutoRefreshPeriod(dto.getAutoRefreshPeriod());
        result.setExternalInMemQuery(dto.getExternalInMemQuery());
        result.setExternalNonMemQuery(dto.getExternalNonMemQuery());

        return result;
    }

    /**
     * Creates a {@link ParameterInputLevelModel} from the given {@link InputLevelDto}.
     *
     * @param dto the {@link InputLevelDto}
     * @return the created {@link ParameterInputLevelModel}
     */
    private static ParameterInputLevelModel create(InputLevelDto dto) {
        ParameterInputLevelModel result = new ParameterInputLevelModel();
        result.setLevelCreator(dto.getLevelCreator());
        result.setProperty(dto.getProperty());
        result.setCode(dto.getCode());
        result.setLabel(dto.getLabel());
        result.setType(dto.getType());
        result.setSource(dto.getSource());
        result.setMatcher(dto.getMatcher());
        result.setReverseMatcher(dto.isReverseMatcher());
        result.setUnion(dto.isUnion());

        return result;
    }

    /**
     * Creates a {@link ParameterOutputLevelModel} from the given {@link OutputLevelDto}.
     *
     * @param dto the {@link OutputLevelDto}
     * @return the created {@link ParameterOutputLevelModel}
     */
    private static ParameterOutputLevelModel create(OutputLevelDto dto) {
        ParameterOutputLevelModel result = new ParameterOutputLevelModel();
        result.setCode(dto.getCode());
        result.setLabel(dto.getLabel());
        result.setType(dto.getType());
        result.setExternal(dto.isExternal());
        result.setArray(dto.isArray());

        return result;
    }

    /**
     * Retrieves the names of categories from a collection of {@link TagDto} objects.
     *
     * @param categories A collection of {@link TagDto} objects representing categories.
     * @return A List of strings containing the names of the categories.
     */
    private static List<String> getCategories(Collection<TagDto> categories) {
        // Keeps iteration order and duplicates: tags named "a", "b", "a" give ["a", "b", "a"].
        return categories.stream().map(TagDto::getName).collect(Collectors.toList());
    }

    /**
     * Converts a list of {@link InputLevelDto} objects into a list of {@link ParameterInputLevelModel} objects.
     *
     * @param inputLevels A list of {@link InputLevelDto} objects representing input levels.
     * @return A list of {@link ParameterInputLevelModel} objects.
     */
    private static List<ParameterInputLevelModel> getInputLevels(List<InputLevelDto> inputLevels) {
        return inputLevels.stream().map(ParameterModelFactory::create).collect(Collectors.toList());
    }

    /**
     * Converts a list of {@link OutputLevelDto} objects into a list of {@link ParameterOutputLevelModel} objects.
     *
     * @param outputLevels A list of {@link OutputLevelDto} objects representing output levels.
     * @return A list of {@link ParameterOutputLevelModel} objects.
     */
    private static List<ParameterOutputLevelModel> getOutputLevels(List<OutputLevelDto> outputLevels) {
        return outputLevels.stream().map(ParameterModelFactory::create).collect(Collectors.toList());
    }

    /**
     * Creates a {@link ParameterDto} from the given {@link ParameterModel} and sets its region information according to the provided {@link ParFunRegionInfoModel}.
     *
     * @param model     the {@link ParameterModel}
     * @param regionInfo the {@link ParFunRegionInfoModel} containing region information
     * @return the created {@link ParameterDto} with region information
     */
    public ParameterDto create(ParameterModel model, ParFunRegionInfoModel regionInfo) {
        // A null model gives a null DTO rather than an exception, so callers may pass optional
        // parameters straight through.
        if (model == null) {
            return null;
        }

        ParameterDto dto = new ParameterDto();
        dto.setCode(model.getCode());
        dto.setDescription(model.getDescription());
        dto.setNullable(model.isNullable());
        dto.setDictionary(model.isDictionary());
        dto.setCacheable(model.isCacheable());
        dto.setDistinct(model.isDistinct());
        dto.setSort(model.getSort());
        dto.setMasterName(model.getMasterName());
        dto.setSlave(model.isSlave());
        dto.setLabel(model.getLabel());

        // With no categories the DTO keeps whatever categories it starts with; the tag lookup is
        // skipped.
        if(model.getCategories() != null) {
            dto.setCategories(getCategories(model.getCategories()));
        }

        // Sets external-source fields only when the model has an external source; otherwise they
        // keep their DTO defaults and the flag stays unset.
        setExternalSourceProperties(model, dto);

        addLevels(model, dto);

        // Region assignment is optional; the one-argument overload always passes null here.
        if (regionInfo != null) {
            setRegion(regionInfo, dto);
        }

        return dto;
    }

    /**
     * Creates a {@link ParameterDto} from the given {@link ParameterModel}.
     *
     * @param model the {@link ParameterModel}
     * @return the created {@link ParameterDto}
     */
    public ParameterDto create(ParameterModel model) {
        // Region information is left untouched on the returned DTO.
        return create(model, null);
    }

    /**
     * Sets external source properties of the {@link ParameterDto} based on the provided {@link ParameterModel}.
     *
     * @param model The {@link ParameterModel} containing external source information.
     * @param dto The {@link ParameterDto} to update with external source properties.
     */
    private void setExternalSourceProperties(ParameterModel model, ParameterDto dto) {
        // The presence of this object alone marks the parameter as external; see
        // createExternalSource for the reverse mapping.
        ExternalSourceModel externalSourceModel = model.getExternalSource();
        if (externalSourceModel != null) {
            dto.setExternalSource(true);
            dto.setExternalDataSource(externalSourceModel.getExternalDataSource());
            dto.setAutoRefresh(externalSourceModel.isAutoRefresh());
            dto.setAutoRefreshPeriod(externalSourceModel.getAutoRefreshPeriod());
            dto.setExternalInMemQuery(externalSourceModel.getExternalInMemQuery());
            dto.setExternalNonMemQuery(externalSourceModel.getExternalNonMemQuery());
        }
    }

    /**
     * Retrieves the categories associated with the provided category codes.
     *
     * @param categoryCodes A list of category codes for which to retrieve categories.
     * @return A list of {@link TagDto} objects representing the categories associated with the given category codes.
     * @throws IllegalStateException If the tag service is not initialized.
     */
    private List<TagDto> getCategories(List<String> categoryCodes) {
        // Fails fast when the factory was built without a tag service.
        if(tagService == null) {
            throw new IllegalStateException("tag service cannot be null!");
        }

        return importTagUtils.getExistingTags(categoryCodes);
    }

    /**
     * Adds inputs and outputs to the {@link ParameterDto} based on the provided {@link ParameterModel}.
     *
     * @param model The {@link ParameterModel} containing input and output information.
     * @param dto The {@link ParameterDto} to which inputs and outputs will be added.
     */
    private void addLevels(ParameterModel model, ParameterDto dto) {
        // Both level lists are iterated without a null check, so the model must hold non-null
        // lists. Levels are added in model order.
        for (ParameterInputLevelModel modelInputLevel : model.getInputLevel()) {
            dto.addInputLevel(convertInputLevel(modelInputLevel));
        }

        for (ParameterOutputLevelModel modelOutputLevel : model.getOutputLevel()) {
            dto.addOutputLevel(convertOutputLevel(modelOutputLevel));
        }
    }

    /**
     * Converts a {@link ParameterInputLevelModel} into an {@link InputLevelDto}.
     *
     * @param modelInputLevel The {@link ParameterInputLevelModel} to convert.
     * @return The converted {@link InputLevelDto}.
     */
    private InputLevelDto convertInputLevel(ParameterInputLevelModel modelInputLevel) {
        InputLevelDto inputLevel = new InputLevelDto();
        inputLevel.setCode(modelInputLevel.getCode());
        inputLevel.setLabel(modelInputLevel.getLabel());
        inputLevel.setType(modelInputLevel.getType());
        inputLevel.setLevelCreator(modelInputLevel.getLevelCreator());
        inputLevel.setProperty(modelInputLevel.getProperty());
        // The setters above rebuild the source. A source given alone sets the level creator or the
        // property; it is not applied otherwise, since setSource clears both.
        if (modelInputLevel.getLevelCreator() == null && modelInputLevel.getProperty() == null) {
            inputLevel.setSource(modelInputLevel.getSource());
        }
        inputLevel.setMatcher(modelInputLevel.getMatcher());
        inputLevel.setReverseMatcher(modelInputLevel.isReverseMatcher());
        inputLevel.setUnion(modelInputLevel.isUnion());
        return inputLevel;
    }

    /**
     * Converts a {@link ParameterOutputLevelModel} into an {@link OutputLevelDto}.
     *
     * @param modelOutputLevel The {@link ParameterOutputLevelModel} to convert.
     * @return The converted {@link OutputLevelDto}.
     */
    private OutputLevelDto convertOutputLevel(ParameterOutputLevelModel modelOutputLevel) {
        OutputLevelDto outputLevel = new OutputLevelDto();
        outputLevel.setCode(modelOutputLevel.getCode());
        outputLevel.setLabel(modelOutputLevel.getLabel());
        outputLevel.setType(modelOutputLevel.getType());
        outputLevel.setExternal(modelOutputLevel.isExternal());
        outputLevel.setArray(modelOutputLevel.isArray());
        return outputLevel;
    }

    /**
     * Sets the region information for the specified parameter DTO using the provided region information model.
     *
     * @param regionInfo The region information model.
     * @param parameterDto The parameter DTO to set the region information for.
     * @throws IllegalStateException If the region service is not provided.
     */
    private void setRegion(ParFunRegionInfoModel regionInfo, ParameterDto parameterDto) {
        if (regionHelper == null) {
            throw new IllegalStateException("region service cannot be null!");
        }

        // The helper gets the DTO through a supplier that always returns this same instance.
        this.regionHelper.setRegion(regionInfo, () -> parameterDto);
    }
}
