/*
 * Thin layer over core storage: writes go to the CRUD service, and searches go straight to the
 * entry repository. The write methods take a raw parameter id and level count, not the parameter,
 * so the caller must resolve the parameter first.
 */
package pl.dormezo.mpp.integration.service.parameter.entry;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.integration.model.parameterentry.SearchConfiguration;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.ParameterEntryCrudService;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateResult;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateValuesHolder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryModificationCriteria;

/**
 * Reads and changes the entries of a parameter; a key gives the values of the first levels.
 */
@Component
class ParameterEntryHelper {

    private final ParameterEntryCrudService crudService;
    private final ParameterEntryRepository entryRepository;

    ParameterEntryHelper(ParameterEntryCrudService crudService, ParameterEntryRepository entryRepository) {
        this.crudService = crudService;
        this.entryRepository = entryRepository;
    }

    int insert(int parameterId, Collection<String[]> entries) {
        return crudService.insert(parameterId, entries);
    }

    ParameterEntryUpdateResult update(int parameterId, int levelsCount, String[] key, Collection<String[]> values) {
        // The values holder receives both the total level count and key.length, so a null key
        // throws NullPointerException before the CRUD service is called.
        return crudService.update(new ParameterEntryModificationCriteria(key, parameterId, levelsCount),
                new ParameterEntryUpdateValuesHolder(levelsCount, key.length, values));
    }

    int delete(int parameterId, String[] key, int levelsCount) {
        // Both boolean flags of the criteria are fixed to true here. search takes them from the
        // configuration instead.
        return crudService.delete(new ParameterEntrySearchCriteria(key, parameterId, levelsCount, true, true));
    }

    void truncate(int parameterId) {
        crudService.truncate(parameterId);
    }

    /**
     * levelMapping maps level codes to the searched values.
     */
    List<ParameterEntryDto> search(ParameterDto parameter, Map<String, String> levelMapping, SearchConfiguration configuration) {
        Map<Integer, String> levels = new HashMap<>();
        // Level numbers start at 1, while the criteria map is indexed from 0: a code with level
        // number 3 is stored under 2. For an unknown code getLevelNo returns null, and the
        // subtraction then throws NullPointerException on unboxing. validateEntryLevelCodes is the
        // check that reports such codes.
        levelMapping.forEach((code, value) -> levels.put(parameter.getLevelNo(code) - 1, value));
        return entryRepository.find(new ParameterEntrySearchCriteria(levels, parameter.getId(), parameter.getLevelCount(),
                configuration.isPreciseSearch(), configuration.isResolveExternalStorageValues())).getEntries();
    }
}
