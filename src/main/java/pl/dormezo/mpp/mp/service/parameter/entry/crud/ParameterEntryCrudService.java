/*
 * Declares the write operations on a parameter's entries: update the rows matched by key criteria,
 * delete the rows matched by search criteria, insert rows given as string arrays, and truncate a
 * parameter.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud;

import java.util.Collection;

import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryModificationCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateResult;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateValuesHolder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

/** Changes the entries of a parameter. */
public interface ParameterEntryCrudService {

    /**
     * The criteria choose the rows by their key levels, and the holder supplies the new values.
     */
    ParameterEntryUpdateResult update(ParameterEntryModificationCriteria updateCriteria, ParameterEntryUpdateValuesHolder valuesHolder);

    int delete(ParameterEntrySearchCriteria deleteCriteria);

    int insert(int parameterId, Collection<String[]> entries);

    /**
     * Takes only the parameter id and has no criteria for selecting rows.
     */
    void truncate(int parameterId);
}
