/*
 * Declares a MapStruct mapper between ParameterDto and its ExpParameterDto form. toExpParam
 * reduces the region to its code and the categories to their names. toBasicParam takes the inverse
 * configuration and rebuilds a region holding only the code and TagDto objects holding only names.
 * Targets listed as ignored, such as id, levels and access-control categories, are not set on the
 * way back, so a round trip drops them.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;

import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

@Mapper
public interface ExpParameterDtoMapper {

    /**
     * A null list throws NullPointerException. The implementation passes getCategories() straight
     * in, so a parameter without categories cannot be converted.
     */
    default List<String> categoryDtoToName(List<TagDto> categories) {
        return categories.stream().map(TagDto::getName).collect(Collectors.toList());
    }

    @Named("categoryNamesToCategoryDto")
    default List<TagDto> categoryNamesToCategoryDto(List<String> categoryNames) {
        List<TagDto> categoryDtos = new ArrayList<>();
        for (String categoryName : categoryNames) {
            TagDto category = new TagDto();
            category.setName(categoryName);
            categoryDtos.add(category);
        }
        return categoryDtos;
    }

    @Mapping(target = "region", source = "region.code")
    ExpParameterDto toExpParam(ParameterDto parameter);

    @InheritInverseConfiguration
    @Mapping(target = "categories", qualifiedByName = "categoryNamesToCategoryDto")
    @Mapping(target = "categoriesNames", ignore = true)
    @Mapping(target = "id", ignore = true)
    @Mapping(target = "inputLevels", ignore = true)
    @Mapping(target = "outputLevels", ignore = true)
    @Mapping(target = "readAccessControlCategories", ignore = true)
    @Mapping(target = "writeAccessControlCategories", ignore = true)
    @Mapping(target = "head", ignore = true)
    @Mapping(target = "sessionId", ignore = true)
    @Mapping(target = "regionVersion", ignore = true)
    @Mapping(target = "allLevels", ignore = true)
    @Mapping(target = "uniqueCodesFromAllLevels", ignore = true)
    @Mapping(target = "matchRequired", ignore = true)
    @Mapping(target = "archive", ignore = true)
    @Mapping(target = "lastUpdate", ignore = true)
    @Mapping(target = "digest", ignore = true)
    ParameterDto toBasicParam(ExpParameterDto parameterDto);

}
