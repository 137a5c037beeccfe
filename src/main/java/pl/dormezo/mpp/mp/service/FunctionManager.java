/*
 * Declares higher-level operations on functions: create or update, reload, publish and head
 * marking, deletion and its reverts, renaming, copying to a region version, import and several
 * lookups. Most take a function id; some also take a profile code or a work session id.
 */
package pl.dormezo.mpp.mp.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

/**
 * Higher-level function operations; FunctionCrudService holds only the primitive create, update
 * and publish steps.
 */
public interface FunctionManager {

    /**
     * Process the function and:
     * - create new function
     * - update existing function
     */
    int createOrUpdateFunction(FunctionDto function, boolean setDefaultTags, String profileCode, boolean overwrite);

    /**
     * Overload without the setDefaultTags and overwrite flags of the four-argument form.
     */
    int createOrUpdateFunction(FunctionDto function, String profileCode);

    void reload(int functionId);

    /** Reloads the cached functions that carry the given tag. */
    void updateFunctionIfUsesUpdatedTag(Integer tagId);

    /**
     * Shares its name with FunctionCrudService.publishFunction, which rejects a function already
     * marked head.
     */
    void publishFunction(int functionId);

    void markFunctionAsHead(int functionId);

    void markFunctionToDelete(int functionId);

    void revertFunctionDelete(int functionId);

    /**
     * Overload that also takes a work session id.
     */
    void revertFunctionDelete(int functionId, int workSessionId);

    void revertFunctionChange(int functionId);

    void revertFunctionChange(int functionId, int workSessionId);

    void revert(WorkSessionElement element);

    void markFunctionsToDelete(Collection<Integer> functionIds);

    void revertTagInactivation(String code);

    void revertTagInactivation(String profileCode, String code);

    int changeName(int functionId, String code, String profileCode);

    void copyToRegionVersion(FunctionDto functionDto, RegionVersionDto rv, boolean assign, String profileCode);

    FunctionDto getFunction(int id);

    ImportResult importFunction(FunctionDto function, String profileCode);

    void detachFromHead(int functionId);

    boolean isWriteAccess(FunctionDto f);

    boolean isAnyFunctionWithRegionAssign(List<Integer> functionIds);

    /**
     * Takes only a code, whereas FunctionCrudService.isDuplicate also takes a work session id and
     * counts only active functions when that id is null.
     */
    boolean isDuplicate(String code);

    boolean exists(int functionId);

    long countInVersion(String code, String regionCode, String regionVersionNumber, Set<String> profileList);

}
