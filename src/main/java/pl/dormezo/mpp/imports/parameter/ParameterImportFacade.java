/*
 * Declares operations for importing a parameter from either of two configuration types, for
 * listing dictionaries as a set, and for deleting parameters by code, with each import and
 * deletion also taking the current profile code.
 */
package pl.dormezo.mpp.imports.parameter;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.configuration.PreFetchedEntriesImportConfiguration;

public interface ParameterImportFacade {

    ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration, String currentProfileCode);

    ParameterImportResult importParameter(PreFetchedEntriesImportConfiguration importConfiguration, String currentProfileCode);

    Set<Dictionary> findAllDictionaries();

    Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes, String currentProfileCode);

    /**
     * Takes the same inputs as the overload above plus a ProgressListener, and also returns a
     * collection of removal results.
     */
    Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes, ProgressListener listener, String currentProfileCode);
}
