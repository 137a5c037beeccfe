package pl.dormezo.mpp.imports.category;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Fasada do importu kategorii
 *
 * @see pl.dormezo.mpp.mp.api.dto.category.TagDto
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
    TagImportResult importCategory(TagDto category, boolean overrideIfExists);
}
