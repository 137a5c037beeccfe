package pl.dormezo.mpp.mp.service;

import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;

/** Imports the entries of a parameter from its source once the parameter is saved. */
public interface ImportParameterEntriesExecutor {

    void importEntries(int pid);

    ParameterEntryImportResult getResult();

    /** Digest of the entries to import, compared with the stored matrix digest. */
    String getEntriesDigest();
}
