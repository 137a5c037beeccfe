package pl.dormezo.mpp.imports.category;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

/**
 * Fasada do importu kategorii
 *
 * @see pl.dormezo.mpp.mp.api.dto.category.CategoryDto
 */
@FunctionalInterface
public interface CategoryImportFacade {
    
    /**
     * Metoda importuje kategorię
     *
     * @param category kategoria
     * @param overrideIfExists nadpisz gdy istnieje
     * @return wynik operacji
     */
    TagImportResult importCategory(CategoryDto category, boolean overrideIfExists);
}
