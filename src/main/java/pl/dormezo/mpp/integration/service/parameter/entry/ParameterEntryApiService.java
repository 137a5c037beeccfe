/*
 * Row-level operations on the entries of a parameter, each addressed by a session id and a
 * parameter identifier. Writes return one shared API result type, and search returns its own
 * result type. filterKey narrows update, append and delete. A level mapping plus a search
 * configuration drive search.
 */
package pl.dormezo.mpp.integration.service.parameter.entry;

import java.util.Collection;
import java.util.Map;

import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;
import pl.dormezo.mpp.integration.model.parameterentry.SearchConfiguration;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntryApiResult;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntrySearchResult;

public interface ParameterEntryApiService {

    HyperonParameterEntryApiResult insertEntries(Integer sid, ParameterIdentifier parameterIdentifier, Collection<String[]> entries);

    HyperonParameterEntryApiResult updateEntries(Integer sid, ParameterIdentifier parameterIdentifier, String[] filterKey, Collection<String[]> entries);

    HyperonParameterEntryApiResult appendEntries(Integer sid, ParameterIdentifier parameterIdentifier, String[] filterKey, Collection<String[]> entries);

    /**
     * Takes no key and no entries, so it acts on the parameter as a whole.
     */
    HyperonParameterEntryApiResult truncateEntries(Integer sid, ParameterIdentifier parameterIdentifier);

    HyperonParameterEntryApiResult deleteEntries(Integer sid, ParameterIdentifier parameterIdentifier, String[] filterKey);

    HyperonParameterEntrySearchResult searchEntries(Integer sid, ParameterIdentifier parameterIdentifier, Map<String, String> levelMapping, SearchConfiguration searchConfiguration);
}
