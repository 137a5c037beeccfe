package pl.dormezo.mpp.mp.dao;

import java.util.List;

import pl.dormezo.mpp.domain.mp.ParameterEntry;

/**
 * Work done on each batch of entries read from a parameter's matrix.
 */
@FunctionalInterface
public interface IAfterReadRowsAction {

    void rowsRead(List<ParameterEntry> buffer);
}
