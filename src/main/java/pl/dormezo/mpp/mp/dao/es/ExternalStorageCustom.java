/*
 * Declares writes to the external value store: the external cells of parameter entries, deletion
 * by id, and persisting a single value.
 */
package pl.dormezo.mpp.mp.dao.es;

import java.util.Collection;

import pl.dormezo.mpp.domain.mp.ExternalStorage;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public interface ExternalStorageCustom {

    void writeExternalValues(ParameterDto def, Collection<ParameterEntry> partialMatrix);

    void delete(Collection<Integer> ids);

    void persist(ExternalStorage externalStorage);
}
