package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

public class CategoryConverter extends AbstractModelConverter<Category, CategoryDto> {

    @Override
    public CategoryDto toDto(Category model) {
        return MappersProvider.CATEGORY_MAPPER.toDto(model);
    }

    /**
     * A null id becomes 0. Only the scalar fields are copied, and nothing beyond them is set on
     * the model.
     */
    public Category toSimpleModel(CategoryDto dto) {
        Category cat = new Category((dto.getId() == null) ? 0 : dto.getId());
        cat.setName(dto.getName());
        cat.setDescription(dto.getDescription());
        cat.setActive(dto.isActive());
        cat.setAccessControl(dto.isAccessControl());
        return cat;
    }

}
