package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

import pl.dormezo.mpp.mp.service.parameter.entry.util.criteria.AbstractParameterEntryCriteria;

/** Key values (first levels) of the parameter entries to change. */
public class ParameterEntryModificationCriteria extends AbstractParameterEntryCriteria {

    public ParameterEntryModificationCriteria(String[] key, int pid, int parameterLevelsCount) {
        super(key, pid, parameterLevelsCount);
    }
}
