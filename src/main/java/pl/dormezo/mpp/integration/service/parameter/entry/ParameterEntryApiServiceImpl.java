/*
 * Exposes insert, update, append, delete, truncate and search operations on the rows of level
 * values stored for a parameter. Each operation reports back through a result object that collects
 * positive, warning and error messages, rather than by throwing. Every modifying call follows one
 * path: reject null arguments with an exception, check that the work session exists and is open,
 * bind it to SessionManager, load the parameter for modification, validate, delegate the change to
 * the entry helper, then invalidate the parameter cache. Update and delete widen a filter key into
 * full-width rows so that the same row validator can check them. Search skips binding and may run
 * without any session.
 */
package pl.dormezo.mpp.integration.service.parameter.entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;
import pl.dormezo.mpp.integration.model.objects.result.ResultStatus;
import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;
import pl.dormezo.mpp.integration.model.parameterentry.SearchConfiguration;
import pl.dormezo.mpp.integration.model.parameterentry.response.EntryDto;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntryApiResult;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntrySearchResult;
import pl.dormezo.mpp.integration.util.MessageUtil;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateResult;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Registered as a Spring service. The public methods are the entry points; each private helper
 * below serves one or more of them.
 */
@Service
public class ParameterEntryApiServiceImpl implements ParameterEntryApiService {
    private static final Logger log = LoggerFactory.getLogger(ParameterEntryApiServiceImpl.class);

    private WorkSessionService workSessionService;
    private ValidationService entryValidationService;
    private ParameterEntryHelper entryHelper;
    private ParameterHelper parameterHelper;
    private MessageUtil messages;

    @Autowired
    public ParameterEntryApiServiceImpl(WorkSessionService workSessionService, ParameterEntryHelper entryHelper, ParameterHelper parameterHelper, MessageUtil messages) {
        this.workSessionService = workSessionService;
        this.entryHelper = entryHelper;
        this.parameterHelper = parameterHelper;
        this.messages = messages;
        // The validator is built here rather than injected, from the same MessageUtil, so
        // validation messages and API messages come from one message source.
        this.entryValidationService = new ValidationServiceImpl(messages);
    }

    @Override
    public HyperonParameterEntryApiResult insertEntries(Integer sid, ParameterIdentifier parameterIdentifier, Collection<String[]> entries) {
        // A null identifier or entry collection throws before any result exists, so these argument
        // errors reach the caller as exceptions, not as messages.
        assertNotNullInsertArguments(parameterIdentifier, entries);
        HyperonParameterEntryApiResult insertResult = new HyperonParameterEntryApiResult();
        // Passing true makes a null sid an error, because an insert must run inside a work
        // session.
        HyperonApiResult checkWorkSessionResult = checkWorkSession(sid, true);
        insertResult.add(checkWorkSessionResult);
        if (isWorkSessionCheckResultPositive(checkWorkSessionResult)) {
            WorkSession session = workSessionService.get(sid);
            // SessionManager gives the helper calls below access to the bound session. The finally
            // block unbinds it on every exit, including exceptions that are not caught here.
            SessionManager.bind(session);
            try {
                ParameterDto parameter = parameterHelper.getParameterForModification(session, parameterIdentifier);
                // The id is set before validation, so the caller learns which parameter was
                // resolved even when validation rejects the rows.
                insertResult.setParameterId(parameter.getId());
                HyperonApiResult validationResult = validate(parameter, parameterIdentifier, entries);
                if (isValidationResultPositive(validationResult)) {
                    // The cache is invalidated after any write attempt, including one that
                    // inserted fewer rows than requested.
                    insertResult.add(insert(parameter.getId(), entries));
                    parameterHelper.invalidateParameterCache(parameter);
                } else {
                    insertResult.add(validationResult);
                }
            } catch (OblevikRuntimeException ex) {
                log.error("", ex);
                insertResult.addErrorMessage(ex.getMessage());
            } finally {
                SessionManager.unbind();
            }
        }
        return insertResult;
    }

    private void assertNotNullInsertArguments(ParameterIdentifier parameterIdentifier, Collection<String[]> entries) {
        assertNotNullIdentifier(parameterIdentifier);
        assertNotNullEntries(entries);
    }

    private HyperonApiResult insert(int parameterId, Collection<String[]> entries) {
        int inserted = entryHelper.insert(parameterId, entries);
        // The status compares the helper's reported count with the number of rows requested.
        return resolveInsertStatus(inserted, entries.size());

    }

    /**
     * Example: 5 rows requested and 3 inserted give a warning built with 3 and 5. 5 of 5 gives a
     * positive message with 5. An empty collection gives 0 of 0, which counts as success.
     */
    private HyperonApiResult resolveInsertStatus(int inserted, int toInsert) {
        if (isNotAllEntriesInserted(inserted, toInsert)) {
            log.debug("not all entries updated: {}/{}", inserted, toInsert);
            return new HyperonApiResult().withWarningMessage(messages.getDefaultMessage("parameter.api.insert.not.all.inserted", inserted, toInsert));
        } else {
            log.debug("{} entries successfully inserted", inserted);
            return new HyperonApiResult().withPositiveMessage(messages.getDefaultMessage("parameter.api.insert.all.inserted", inserted));
        }
    }

    private boolean isNotAllEntriesInserted(int insertedCount, int toInsertCount) {
        // Any difference counts, including a helper count higher than the number requested.
        return insertedCount != toInsertCount;
    }

    @Override
    public HyperonParameterEntryApiResult updateEntries(Integer sid, ParameterIdentifier parameterIdentifier, String[] filterKey, Collection<String[]> entries) {
        // Arguments are checked before the empty branch, so a null collection throws rather than
        // turning into a delete.
        assertNotNullUpdateArguments(parameterIdentifier, filterKey, entries);
        // updating with no new values means removing the matching entries
        if (entries.isEmpty()) {
            // The delegated delete runs its own session check, binding and validation. It returns
            // its own result, not one built here.
            return deleteEntries(sid, parameterIdentifier, filterKey);
        }
        HyperonParameterEntryApiResult updateResult = new HyperonParameterEntryApiResult();
        HyperonApiResult checkWorkSessionResult = checkWorkSession(sid, true);
        updateResult.add(checkWorkSessionResult);
        if (isWorkSessionCheckResultPositive(checkWorkSessionResult)) {
            WorkSession session = workSessionService.get(sid);
            SessionManager.bind(session);
            try {
                ParameterDto parameter = parameterHelper.getParameterForModification(session, parameterIdentifier);
                updateResult.setParameterId(parameter.getId());
                // The level count goes to the helper together with the key, so the helper can tell
                // key levels from value levels.
                int levelsCount = parameter.getLevelCount();
                HyperonApiResult validationResult = validateUpdateEntries(parameter, parameterIdentifier, filterKey, entries);
                if (isValidationResultPositive(validationResult)) {
                    updateResult.add(updateEntries(parameter.getId(), levelsCount, filterKey, entries));
                    parameterHelper.invalidateParameterCache(parameter);
                } else {
                    updateResult.add(validationResult);
                }
            } catch (OblevikRuntimeException ex) {
                log.error("", ex);
                updateResult.addErrorMessage(ex.getMessage());
            } finally {
                SessionManager.unbind();
            }

        }
        return updateResult;
    }

    /**
     * The order is identifier, entries, then key. The first null found decides which message the
     * exception carries.
     */
    private void assertNotNullUpdateArguments(ParameterIdentifier parameterIdentifier, String[] filterKey, Collection<String[]> entries) {
        assertNotNullIdentifier(parameterIdentifier);
        assertNotNullEntries(entries);
        assertNotNullKey(filterKey);
    }

    private void assertNotNullKey(String[] key) {
        if (key == null) {
            throw new OblevikRuntimeException(messages.getDefaultMessage("parameter.api.null.key"));
        }
    }

    private HyperonApiResult validateUpdateEntries(ParameterDto parameter, ParameterIdentifier parameterIdentifier, String[] filterKey, Collection<String[]> entries) {
        int parameterLevelsCount = parameter.getLevelCount();
        // The width check runs first because createFullRowEntries copies each value row after the
        // key. A row that is too wide would make arraycopy throw instead of producing a message.
        HyperonApiResult completenessResult = checkUpdateEntriesCompleteness(parameterLevelsCount, filterKey.length, entries);
        return isValidationResultPositive(completenessResult) ?
                validate(parameter, parameterIdentifier, createFullRowEntries(parameterLevelsCount, filterKey, entries)) :
                completenessResult;
    }

    /**
     * Stops at the first entry that does not fill the remaining levels exactly. Example: 4 levels,
     * key length 1 and entry [x, y] give 3, so the error names [x, y], 3 and 4. An empty
     * collection yields an empty result, which callers treat as passing.
     */
    private HyperonApiResult checkUpdateEntriesCompleteness(int parameterLevelsCount, int keyLength, Collection<String[]> entries) {
        for (String[] entry : entries) {
            if (keyLength + entry.length != parameterLevelsCount) {
                return new HyperonApiResult().withErrorMessage(
                        messages.getDefaultMessage("validation.entry.incorrect.values.number", Arrays.toString(entry),
                                keyLength + entry.length, parameterLevelsCount));
            }
        }
        return new HyperonApiResult();
    }

    /**
     * Builds one row of the parameter's full width, with the filter key first and null in the
     * remaining levels. For example, 4 levels and key [a, b] give [a, b, null, null]. A key longer
     * than the level count would make arraycopy throw IndexOutOfBoundsException, so deleteEntries
     * checks the key length first.
     */
    private Collection<String[]> createFullRowEntries(int parameterLevelsCount, String[] filterKey) {
        String[] fullRow = new String[parameterLevelsCount];
        System.arraycopy(filterKey, 0, fullRow, 0, filterKey.length);
        return Collections.singletonList(fullRow);
    }

    /**
     * Prefixes every value row with the key. Example: 3 levels, key [a] and values [[b, c], [d,
     * e]] give [a, b, c] and [a, d, e]. This relies on the completeness check having passed, since
     * a mismatched width would leave trailing nulls or make arraycopy throw.
     */
    private Collection<String[]> createFullRowEntries(int parameterLevelsCount, String[] filterKey,
                                                      Collection<String[]> values) {
        List<String[]> fullRows = new ArrayList<>(values.size());
        for (String[] newValue : values) {
            String[] fullRow = new String[parameterLevelsCount];
            System.arraycopy(filterKey, 0, fullRow, 0, filterKey.length);
            System.arraycopy(newValue, 0, fullRow, filterKey.length, newValue.length);
            fullRows.add(fullRow);
        }
        return fullRows;
    }

    private HyperonApiResult updateEntries(int parameterId, int levelsCount, String[] entryKey, Collection<String[]> newValues) {
        ParameterEntryUpdateResult updateResult = entryHelper.update(parameterId, levelsCount, entryKey, newValues);
        // The requested count is passed along so the status can compare it with what the helper
        // did.
        return resolveUpdateStatus(updateResult, newValues.size());
    }

    /**
     * The helper's inserted count stands for the rows written as new values, and its deleted count
     * for the rows removed. Zero requested is reported as a pure delete with the deleted count.
     * Any other mismatch gives a warning. Example: 2 requested, 2 inserted and 3 deleted give a
     * positive message built from 2, 3, 2.
     */
    private HyperonApiResult resolveUpdateStatus(ParameterEntryUpdateResult updateResult, int toUpdate) {
        int updated = updateResult.getInserted();
        if (toUpdate == 0) {
            log.debug("{} entries successfully deleted", updated);
            return new HyperonApiResult().withPositiveMessage(messages.getDefaultMessage("parameter.api.delete.all.deleted", updateResult.getDeleted()));
        } else if (updateResult.getInserted() != toUpdate) {
            log.debug("not all entries updated: {}/{}", updated, toUpdate);
            return new HyperonApiResult().withWarningMessage(messages.getDefaultMessage("parameter.api.update.not.all.updated", updated, toUpdate));
        }
        int deleted = updateResult.getDeleted();
        log.debug("{}/{} entries updated({} deleted)", updated, toUpdate, deleted);
        return new HyperonApiResult().withPositiveMessage(messages.getDefaultMessage("parameter.api.update.all.updated", updated, deleted, updated));
    }

    @Override
    public HyperonParameterEntryApiResult appendEntries(Integer sid, ParameterIdentifier parameterIdentifier, String[] filterKey, Collection<String[]> entries) {
        assertNotNullAppendArguments(parameterIdentifier, filterKey, entries);
        HyperonParameterEntryApiResult appendResult = new HyperonParameterEntryApiResult();
        HyperonApiResult checkWorkSessionResult = checkWorkSession(sid, true);
        appendResult.add(checkWorkSessionResult);
        if (isWorkSessionCheckResultPositive(checkWorkSessionResult)) {
            WorkSession session = workSessionService.get(sid);
            SessionManager.bind(session);
            try {
                ParameterDto parameter = parameterHelper.getParameterForModification(session, parameterIdentifier);
                appendResult.setParameterId(parameter.getId());
                // Only the width check runs here. Row and identifier validation happen inside
                // insertEntries.
                HyperonApiResult checkResult = checkUpdateEntriesCompleteness(parameter.getLevelCount(), filterKey.length, entries);
                if (isValidationResultPositive(checkResult)) {
                    appendResult.add(insertEntries(sid, parameterIdentifier, createFullRowEntries(parameter.getLevelCount(), filterKey, entries)));
                    parameterHelper.invalidateParameterCache(parameter);
                } else {
                    appendResult.add(checkResult);
                }
            } catch (OblevikRuntimeException ex) {
                log.error("", ex);
                appendResult.addErrorMessage(ex.getMessage());
            } finally {
                SessionManager.unbind();
            }

        }
        return appendResult;
    }

    private void assertNotNullAppendArguments(ParameterIdentifier parameterIdentifier, String[] filterKey, Collection<String[]> entries) {
        // Append has exactly the same null preconditions as update.
        assertNotNullUpdateArguments(parameterIdentifier, filterKey, entries);
    }

    @Override
    public HyperonParameterEntryApiResult truncateEntries(Integer sid, ParameterIdentifier parameterIdentifier) {
        assertNotNullIdentifier(parameterIdentifier);
        HyperonParameterEntryApiResult truncateResult = new HyperonParameterEntryApiResult();
        HyperonApiResult checkWorkSessionResult = checkWorkSession(sid, true);
        truncateResult.add(checkWorkSessionResult);
        if (isWorkSessionCheckResultPositive(checkWorkSessionResult)) {
            WorkSession session = workSessionService.get(sid);
            SessionManager.bind(session);
            try {
                ParameterDto parameter = parameterHelper.getParameterForModification(session, parameterIdentifier, false);
                truncateResult.setParameterId(parameter.getId());
                HyperonApiResult validationResult = entryValidationService.validateParameterIdentifier(parameter, parameterIdentifier);
                if (isValidationResultPositive(validationResult)) {
                    truncateResult.add(truncateEntries(parameter.getId()));
                    parameterHelper.invalidateParameterCache(parameter);
                } else {
                    truncateResult.add(validationResult);
                }
            } catch (OblevikRuntimeException ex) {
                // Only the message is logged, without the stack trace. Insert and update log the
                // full exception instead.
                log.error(ex.getMessage());
                truncateResult.addErrorMessage(ex.getMessage());
            } finally {
                SessionManager.unbind();
            }

        }
        return truncateResult;
    }

    /**
     * The helper returns no count here, so a completed truncate is always reported as positive.
     */
    private HyperonParameterEntryApiResult truncateEntries(int parameterId) {
        entryHelper.truncate(parameterId);
        log.debug("parameter with Id:{} successfully truncated", parameterId);
        return new HyperonParameterEntryApiResult().withPositiveMessage(messages.getDefaultMessage("parameter.api.truncate.all.truncated"));
    }

    @Override
    public HyperonParameterEntryApiResult deleteEntries(Integer sid, ParameterIdentifier parameterIdentifier, String[] filterKey) {
        // no filter key means all entries of the parameter are removed
        if (ObjectUtils.isEmpty(filterKey)) {
            return truncateEntries(sid, parameterIdentifier);
        }
        // This check is placed after the branch because the truncate path performs its own
        // identifier check.
        assertNotNullIdentifier(parameterIdentifier);
        HyperonParameterEntryApiResult deleteResult = new HyperonParameterEntryApiResult();
        HyperonApiResult checkWorkSessionResult = checkWorkSession(sid, true);
        deleteResult.add(checkWorkSessionResult);
        if (isWorkSessionCheckResultPositive(checkWorkSessionResult)) {
            WorkSession session = workSessionService.get(sid);
            SessionManager.bind(session);
            try {
                ParameterDto parameter = parameterHelper.getParameterForModification(session, parameterIdentifier);
                deleteResult.setParameterId(parameter.getId());
                // A key longer than the level count is rejected with a message before
                // createFullRowEntries could overflow. Example: 3 levels and key [a, b, c, d] give
                // an error built with 4 and 3. Otherwise the key is padded with nulls and
                // validated as a single row.
                HyperonApiResult validationResult = filterKey.length > parameter.getLevelCount() ?
                        new HyperonApiResult().withErrorMessage(messages.getDefaultMessage("validation.entry.incorrect.values.number",
                                Arrays.toString(filterKey), filterKey.length, parameter.getLevelCount())) :
                        validate(parameter, parameterIdentifier, createFullRowEntries(parameter.getLevelCount(), filterKey));
                if (isValidationResultPositive(validationResult)) {
                    // A delete that matches nothing still counts as a write attempt, so the cache
                    // is invalidated in that case too.
                    deleteResult.add(delete(parameter.getId(), filterKey, parameter.getLevelCount()));
                    parameterHelper.invalidateParameterCache(parameter);
                } else {
                    deleteResult.add(validationResult);
                }
            } catch (OblevikRuntimeException ex) {
                log.error(ex.getMessage());
                deleteResult.addErrorMessage(ex.getMessage());
            } finally {
                SessionManager.unbind();
            }

        }
        return deleteResult;
    }

    @Override
    public HyperonParameterEntrySearchResult searchEntries(Integer sid, ParameterIdentifier parameterIdentifier, Map<String, String> levelMapping, SearchConfiguration searchConfiguration) {
        assertNotNullIdentifier(parameterIdentifier);
        HyperonParameterEntrySearchResult searchResult = new HyperonParameterEntrySearchResult();
        // Passing false lets a null sid through, so a search can run outside any work session.
        HyperonApiResult checkWorkSessionResult = checkWorkSession(sid, false);
        searchResult.add(checkWorkSessionResult);
        if (isWorkSessionCheckResultPositive(checkWorkSessionResult)) {
            try {
                // A null sid passes a null session to the parameter lookup. Otherwise the session
                // is fetched again after the check above.
                ParameterDto parameter = parameterHelper.getParameter(sid == null ? null : workSessionService.get(sid.intValue()), parameterIdentifier);
                searchResult.setParameterId(parameter.getId());
                HyperonApiResult validationResult = entryValidationService.validateEntryLevelCodes(parameter, levelMapping.keySet());
                if (isValidationResultPositive(validationResult)) {
                    // Entries are set only when validation passes. On failure the result carries
                    // only messages.
                    searchResult.setEntries(search(parameter, levelMapping, searchConfiguration));
                } else {
                    searchResult.add(validationResult);
                }
            } catch (OblevikRuntimeException ex) {
                log.error(ex.getMessage());
                searchResult.addErrorMessage(ex.getMessage());
            }

        }
        return searchResult;
    }

    private Collection<EntryDto> search(ParameterDto parameter, Map<String, String> levelMapping, SearchConfiguration searchConfiguration) {
        List<ParameterEntryDto> entries = entryHelper.search(parameter, levelMapping, searchConfiguration);
        return convertEntries(entries);
    }

    /**
     * Each entry is wrapped as an EntryDto around its row, keeping the helper's order. The list is
     * presized to the input size.
     */
    private Collection<EntryDto> convertEntries(List<ParameterEntryDto> entries) {
        Collection<EntryDto> convertedEntries = new ArrayList<>(entries.size());
        for (ParameterEntryDto entry : entries) {
            convertedEntries.add(new EntryDto(entry.getRow()));
        }
        return convertedEntries;
    }

    /**
     * This runs outside every try block, so the exception always reaches the caller.
     */
    private void assertNotNullIdentifier(ParameterIdentifier parameterIdentifier) {
        if (parameterIdentifier == null) {
            throw new OblevikRuntimeException(messages.getDefaultMessage("parameter.api.null.identifier"));
        }
    }

    private void assertNotNullEntries(Collection<String[]> entries) {
        if (entries == null) {
            throw new OblevikRuntimeException(messages.getDefaultMessage("parameter.api.null.entries"));
        }
    }

    /**
     * A filter that matches no rows gives a warning rather than an error, and it still reaches the
     * caller as a result, not an exception.
     */
    private HyperonApiResult delete(int parameterId, String[] filterKey, int parameterLevelsCount) {
        int deleted = entryHelper.delete(parameterId, filterKey, parameterLevelsCount);
        if (deleted == 0) {
            log.debug("no entries modified for parameter with id:{} and filter:{}", parameterId, Arrays.toString(filterKey));
            return new HyperonApiResult().withWarningMessage(messages.getDefaultMessage("parameter.api.no.entries.modified"));
        } else {
            // The guard skips building the key string with Arrays.toString when debug logging is
            // off.
            if (log.isDebugEnabled()) {
                log.debug("{} entries deleted for parameter with id:{} and filter:{}", deleted, parameterId, Arrays.toString(filterKey));
            }
            return new HyperonApiResult().withPositiveMessage(messages.getDefaultMessage("parameter.api.delete.all.deleted", deleted));
        }
    }

    /**
     * A null sid is an error only for modifying calls. Searching passes false so it can run
     * outside a work session. A OblevikRuntimeException from the lookup is reported as an expired
     * session, not rethrown.
     */
    private HyperonApiResult checkWorkSession(Integer sid, boolean returnErrorOnEmptySid) {
        // A null sid is handled before any lookup, so the lookup below never receives null.
        if (sid == null) {
            return createEmptySidResult(returnErrorOnEmptySid);
        }
        try {
            WorkSession session = workSessionService.get(sid);
            // Unlike the null-sid error, this message includes the sid that was looked up.
            if (session == null) {
                return new HyperonApiResult().withErrorMessage(messages.getDefaultMessage("validation.session.not.found", sid));
            }
            // Only the OPEN status passes. Any other status gives an error that names the sid.
            if (isSessionOpen(session)) {
                return new HyperonApiResult();
            } else return new HyperonApiResult().withErrorMessage(messages.getDefaultMessage("validation.session.not.opened", sid));
        } catch (OblevikRuntimeException ex) {
            return new HyperonApiResult().withErrorMessage(messages.getDefaultMessage("validation.session.expired", sid));
        }
    }

    /**
     * The success case returns an empty result, which its callers treat as OK.
     */
    private HyperonApiResult createEmptySidResult(boolean returnErrorOnEmptySid) {
        if (returnErrorOnEmptySid) {
            return new HyperonApiResult().withErrorMessage(messages.getDefaultMessage("validation.session.not.found"));
        } else {
            return new HyperonApiResult();
        }
    }

    private boolean isSessionOpen(WorkSession session) {
        return session.getStatus().equals(WorkSessionStatus.OPEN);
    }

    private boolean isWorkSessionCheckResultPositive(HyperonApiResult checkWorkSessionResult) {
        // Any result whose overall status, as computed by the result class, is not OK stops the
        // operation.
        return checkWorkSessionResult.getOverallStatus() == ResultStatus.OK;
    }

    private boolean isValidationResultPositive(HyperonApiResult validationResult) {
        // Uses the same test as the session check, kept under a separate name for validation
        // results.
        return validationResult.getOverallStatus() == ResultStatus.OK;
    }

    /**
     * Both checks always run and their messages accumulate in one result. A caller can therefore
     * see row problems and an identifier mismatch together.
     */
    private HyperonApiResult validate(ParameterDto parameter, ParameterIdentifier parameterIdentifier, Collection<String[]> entries) {
        HyperonApiResult validationResult = new HyperonApiResult();
        validationResult.add(entryValidationService.validateParameterEntries(parameter, entries));
        validationResult.add(entryValidationService.validateParameterIdentifier(parameter, parameterIdentifier));
        return validationResult;
    }
}
