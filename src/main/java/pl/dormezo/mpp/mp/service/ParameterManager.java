/*
 * Declares the parameter service contract: creating, importing and editing parameters, reverting
 * changes and deletes, copying and cloning, cache and in-memory index upkeep, region-version
 * assignment and detachment, and alias handling. Long-running operations take an
 * IntegerProgressListener or a ProcessProgressListener so callers can follow progress. Imports and
 * region detachment also take an ImportParameterEntriesExecutor for entry rows. Lookups return
 * ParameterDto, except the case-insensitive name search, which returns an Optional of the domain
 * Parameter.
 */
package pl.dormezo.mpp.mp.service;

import javax.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.helper.ParamInfoOrigin;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelHolder;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Write and lookup operations on parameters, their region versions and aliases. Most methods take
 * a user name as their last argument.
 */
public interface ParameterManager {

    ParameterDto createParameter(ParameterDto parameter, String user);

    /**
     * Same as the two-argument form, but with an explicit overwrite flag.
     */
    ParameterDto createParameter(ParameterDto parameter, boolean overwrite, String user);

    /**
     * Imports a parameter and hands its entries to onRowHandler, returning an ImportResult; the
     * overload below has no overwrite flag.
     */
    ImportResult importParameter(ParameterDto parameter, ImportParameterEntriesExecutor onRowHandler, boolean overwrite, String user);

    ImportResult importParameter(ParameterDto parameter, ImportParameterEntriesExecutor onRowHandler, String user);

    /**
     * Returns the domain entity rather than a DTO, and the search is scoped to the given master
     * RegionVersionDto.
     */
    Optional<Parameter> findParameterByNameCaseInsensitive(String name, RegionVersionDto master);

    /**
     * Reports progress through the IntegerProgressListener; the overload below takes no listener.
     */
    ParameterDto updateParameterDefinition(ParameterDto parameter, IntegerProgressListener progressListener, String user);

    ParameterDto updateParameterDefinition(ParameterDto parameter, String user);

    ParameterDto getCurrentParameter(String parameterName);

    /**
     * Same lookup by name, but it also takes a profile code.
     */
    ParameterDto getCurrentParameter(String parameterName, String profileCode);

    /**
     * Looks up by numeric id, unlike getCurrentParameter, which looks up by name.
     */
    ParameterDto getParameterFromCache(int parameterId);

    ParameterDto getFreshParameter(int parameterId);

    ParameterDto beginEdit(@NotNull String parameterCode, @NotNull IntegerProgressListener progressListener, boolean cloneEntries, String user);

    ParameterDto beginEdit(@NotNull String parameterCode, boolean cloneEntries, String user);

    ParameterDto beginEdit(@NotNull ParameterDto parameter, boolean cloneEntries, String user);

    /**
     * Takes both the old and the new code and returns a ParameterDto.
     */
    ParameterDto changeCode(String oldCode, String newCode, IntegerProgressListener progressListener, String user);

    /**
     * Keyed by a change application id rather than a parameter id.
     */
    ParameterDto fetchFromHistory(int changeApplicationId, IntegerProgressListener progressListener, String user);

    void revertParameterChange(int parameterId, String user);

    /**
     * Same as the overload above, but it also takes a version number.
     */
    void revertParameterChange(int parameterId, String user, int version);

    void revert(WorkSessionElement workSessionElements, String user);

    void markParameterToDelete(int parameterId, String user);

    /**
     * Takes a set of parameter codes rather than a single id.
     */
    void markParameterToDeleteConsideringAliases(Set<String> parameterCodes, String user);

    /**
     * The second overload also names, by id, the delete change to revert.
     */
    void revertParameterDelete(int parameterId, String user);

    void revertParameterDelete(int parameterId, String user, int revertDeleteChangeId);

    void invalidateInMemoryIndex(ParameterDto updatedParameter);

    void markParameterAsHead(int parameterId);

    /**
     * This is the first of two steps: the ParamInfoOrigin list returned here is the input that
     * submitToAssignRegionVersion takes.
     */
    List<ParamInfoOrigin> prepareToAssignRegionVersion(List<Integer> paramIds, List<RegionVersionDto> selectedRegionVersions, ProcessProgressListener progressListener, String user);

    List<ParameterDto> submitToAssignRegionVersion(List<ParamInfoOrigin> paramToProcess, String user);

    /**
     * Returns ParamInfo rather than ParamInfoOrigin, built from the source parameters and the
     * source region version.
     */
    List<ParamInfo> prepareToCopyRegionVersion(List<ParameterDto> sourceParameters, RegionVersionDto sourceRegionVersion, ProcessProgressListener progressListener, String userName);

    /**
     * copyParameter is overloaded on its target: a region version id here, or an existing
     * ParameterDto in the overload below.
     */
    ParameterDto copyParameter(ParameterDto sourceId, int targetRegionVersionId, IntegerProgressListener progressListener, String userName);

    ParameterDto copyParameter(ParameterDto parameteToCopy, ParameterDto parameterToAssign, IntegerProgressListener progressListener, String userName);

    void revertTagsInactivation(String parameterCode, String user);

    void reload(int id);

    /** Reloads the cached parameters that carry the given tag. */
    void updateParameterIfUsesUpdatedTag(Integer tagId);

    void reloadIfNeeded(int id);

    void detachFromHead(int parameterId);

    /**
     * Both this check and isDictionary take a list of ids and return one boolean for the whole
     * list.
     */
    boolean isAnyParameterWithRegionAssign(List<Integer> ids);

    boolean isDictionary(List<Integer> paramId);

    ExtractedData getParameterExtract(int parameterId);

    boolean isDuplicate(String paramName);

    /**
     * Takes both a source and a target ParameterDto.
     */
    ParameterDto cloneParameter(ParameterDto sourceParameter, ParameterDto targetParameter, IntegerProgressListener progressListener, String user);

    boolean hasWriteAccess(ParameterDto parameter);

    /**
     * There are overloads for one parameter id and for a list of ids. Both take the alias, a
     * progress listener and the executor for entry import.
     */
    void detachRegion(int parameterId, ParameterDto alias, ProcessProgressListener progressListener, ImportParameterEntriesExecutor importParameterEntriesExecutor, String user);

    void detachRegion(List<Integer> ids, ParameterDto alias, ProcessProgressListener progressListener, ImportParameterEntriesExecutor importParameterEntriesExecutor, String user);

    /**
     * Returns a long count for a parameter in the region and version given by their codes.
     */
    long countInVersion(String parameterCode, String regionCode, String versionCode);

    List<RegionVersionDto> getRegionVersions(@NotNull String parameterCode);

    /**
     * This lookup starts from a head ParameterDto; getAlias starts from a parameter code.
     */
    List<ParameterDto> getAliasesInMasterVersion(@NotNull ParameterDto head);

    List<ParameterDto> getAlias(@NotNull String parameterCode);

    void updateAliasesLevels(@NotNull ParameterDto parameter, @NotNull List<ParameterLevelHolder> added, String user);

    /**
     * Like updateAliasesLevels; returns whether any alias was updated.
     */
    boolean updateAliases(@NotNull ParameterDto parameter, @NotNull List<ParameterLevelHolder> levelsBeforeEdit, String user);

}
