/*
 * Declares a service contract for creating, updating, activating, publishing and deleting
 * parameter versions and their row entries, and for deleting and looking up functions. Several
 * operations come in overload pairs where one variant also takes a WorkSession, so callers can run
 * the step within a session they already hold or call the variant without one.
 */
package pl.dormezo.mpp.mp.service;

import java.util.List;
import java.util.Optional;

import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.service.IntegerProgressListener;

public interface MpCrudService2 {

    ParameterDto createTempParameter(ParameterDto parameterDto, String parameterName);

    /**
     * The two boolean flags are the only difference from the two-argument creator above.
     */
    ParameterDto createTempParameter(ParameterDto parameterDto, boolean isDictionary, String parameterName, boolean noTransactComp);

    void importEntries(ParameterDto importResult, List<ParameterEntry> validCsvResult);

    /**
     * Session-taking counterpart of the two-argument activateParameter below; both return a
     * ParameterDto.
     */
    ParameterDto activateParameter(WorkSession workSession, int parameterVersionId, String versionNumber);

    ParameterDto activateParameter(int parameterVersionId, String versionNumber);

    int deleteParameter(int parameterVersionId);

    int deleteFunction(int functionVersionId);

    int detachParameterFromHead(int parameterVersionId);

    int detachFunctionFromHead(int functionVersionId);

    void copyRows(ParameterDto sourceParameter, ParameterDto destinationParameter, ParameterEntryTransformer transformer, IntegerProgressListener progressListener);

    Parameter updateParameterDefinition(ParameterDto fromDto);

    void publishParameter(int versionId);

    /**
     * columnId is a boxed Integer, so callers may pass null; the value arrives in two string
     * forms.
     */
    void updateCell(int parameterId, int entryId, Integer columnId, String strValue, String value);

    ParameterEntry findEntry(int parameterId, int entryId);

    int addRow(ParameterEntryDto entry);

    void addRows(int parameterId, List<String[]> rows);

    void addRows(WorkSession session, int parameterId, List<String[]> rows);

    void addRowsWithBoundSession(int newConfigurationId, List<String[]> rows);

    void truncateRows(int parameterId);

    void truncateRows(WorkSession session, int parameterId);

    void deleteRow(int parameterId, int entryId);

    void deleteRows(int parameterId, List<Integer> selectedRows);

    /**
     * The result is an Optional, so callers must handle the empty case.
     */
    Optional<Function> findFunctionByNameCaseInsensitive(String functionName, RegionVersion regionVersion);

}
