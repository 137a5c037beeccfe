package pl.dormezo.mpp.mp.dao.parameter;

import java.util.List;

import com.google.common.collect.Multimap;

import pl.dormezo.mpp.domain.mp.ParameterEntry;

/**
 * Work done on each batch of found entries; the map gives the external storage ids of each entry.
 */
public interface FindRowsBatchAction {

    void rowsFoundAction(List<ParameterEntry> entries, Multimap<Integer, Integer> entryExternalStorageIdMapping);
}
