/*
 * Keeps function definitions, the function cache and the user's work session in step. Saves go
 * through createOrUpdateFunction, which can first copy region and region version from an existing
 * function with the same code, then persists the function and refreshes both the cache entry and
 * its runtime cache. Deletes, reverts and renames look up the function's session element, and its
 * operation decides whether the function is removed, reverted to its base or marked to delete.
 * Reverts end by reactivating the head function's tags. Imports compare an incoming function with
 * the one the user currently sees and then skip it, detach its region, replace it or create it.
 * RegionService and FunctionRegionDetacher are fetched from the application context when needed.
 */
package pl.dormezo.mpp.mp.service;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.exception.ImportException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exception.ElementInManyProfilesException;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.helper.FunctionChecksumHelper;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.function.FunctionRegionDetacher;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.tag.function.FunctionTagService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Service
public class FunctionManagerImpl implements FunctionManager, ApplicationContextAware {

    private final static Logger log = LoggerFactory.getLogger(FunctionManagerImpl.class);

    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private MpService mpService; // used for services reading from DB

    @Autowired
    private FunctionCrudService functionCrudService;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private WorkSessionBinder bindHelperService;

    @Autowired
    private TagAccessService accessService;

    @Autowired
    private FunctionTagService functionTagService;

    @Autowired
    private MpCrudService2 crudService;

    /**
     * Set through ApplicationContextAware and used only for getBean lookups of RegionService and
     * FunctionRegionDetacher.
     */
    private ApplicationContext applicationContext;

    @Override
    public int createOrUpdateFunction(FunctionDto f, String currentProfileCode) {
        // Region sync is on and default tags are off, so a plain save keeps the region of any
        // function already saved under the same code.
        return createOrUpdateFunction(f, true, currentProfileCode, false);
    }

    @Override
    public int createOrUpdateFunction(FunctionDto dto, boolean syncRegionIfNeeded, String currentProfileCode,
            boolean setDefaultTags) {
        log.debug("enter createOrUpdateFunction, f={}", dto);

        // Callers that set the region themselves, such as imports and copyToRegionVersion, pass
        // false so their region is not replaced.
        if (syncRegionIfNeeded) {
            updateRegionVersionIfOverwriting(dto, currentProfileCode);
        }

        FunctionDto updated = functionCrudService.createOrUpdateFunction(dto, currentProfileCode, setDefaultTags);

        // The cache entry is replaced first and the runtime cache is then invalidated for the same
        // saved dto, so the next runtime use rebuilds from the new definition.
        functionCacheManager.put(updated);
        functionCacheManager.invalidateRuntimeCache(updated);

        log.debug("leave createOrUpdateFunction, f={}", updated);
        return updated.getId();
    }

    /**
     * Runs only for imported functions whose region has a code but no id. It resolves the region
     * within the profile and also sets the region version the profile currently uses, or throws
     * ImportException if the profile has no region with that code.
     */
    private void checkAndSetRegion(FunctionDto f, String profileCode) {
        String regionCode = f.getRegion().getCode();
        RegionService regionService = applicationContext.getBean(RegionService.class);
        RegionDto region = regionService.getByCode(regionCode, profileCode);
        if (region == null) {
            throw new ImportException(
                    Messages.message("parametrization.functions.import.error.regionNotInProfile", regionCode));
        }
        f.setRegion(region);
        f.setRegionVersion(regionService.findVersionForCurrentProfileBy(regionCode, profileCode));
    }

    /**
     * On an overwrite the saved function takes its region from the existing function. If the
     * existing function is in the current view, its region version is copied as well. Otherwise
     * the function is found in any region and the version is looked up for the current profile.
     * willOverwrite has just found one of these two functions.
     */
    private void updateRegionVersionIfOverwriting(FunctionDto dto, String currentProfileCode) {
        if (willOverwrite(dto, currentProfileCode)) {
            log.debug("region version of saved function will be updated to existing function's value");
            FunctionDto existingDto = perspectiveProvider.getFunction(dto.getCode(), currentProfileCode);
            if (existingDto != null) {
                dto.setRegion(existingDto.getRegion());
                dto.setRegionVersion(existingDto.getRegionVersion());
            } else {
                existingDto = perspectiveProvider.getFunctionInAnyRegion(dto.getCode(), true, currentProfileCode);
                dto.setRegion(existingDto.getRegion());
                dto.setRegionVersion(applicationContext.getBean(RegionService.class)
                        .findVersionForCurrentProfileBy(existingDto.getRegionCode(), currentProfileCode));
            }
        }
    }

    /**
     * An overwrite needs a function with the same code, looked up first in the current view and
     * then in any region, and the incoming dto must be a new one (id 0) or carry session id -1.
     * For example, id 0 with an existing code gives true, and id 15 with session id 7 gives false.
     */
    private boolean willOverwrite(FunctionDto newDto, String currentProfileCode) {
        FunctionDto existingByName = perspectiveProvider.getFunction(newDto.getCode(), currentProfileCode);
        if (existingByName == null) {
            existingByName = perspectiveProvider.getFunctionInAnyRegion(newDto.getCode(), true, currentProfileCode);
        }
        if (existingByName == null) { // it's new insert
            return false;
        }
        // insert/edit case
        return newDto.getId() == 0 || newDto.getSessionId() == -1;
    }

    @Override
    public void reload(int fid) {
        // Reads the definition from the DB instead of the cache, so the cache gets the stored
        // state.
        FunctionDto f = mpService.getFunctionDefinitionFromDB(fid);
        functionCacheManager.put(f);
        functionCacheManager.invalidateRuntimeCache(f); // must hard invalidate runtime as we updated a definition
    }

    @Override
    public void updateFunctionIfUsesUpdatedTag(Integer tagId) {
        // Collects matching ids into a list first, so the reloads run after the stream over the
        // cache's values has finished.
        functionCacheManager.getAll().values().stream()
                .filter(f -> f.getCategories().stream().anyMatch(t -> tagId.equals(t.getId())))
                .map(FunctionDto::getId).collect(Collectors.toList())
                .forEach(this::reload);
    }

    @Override
    public void publishFunction(int fid) {
        functionCrudService.publishFunction(fid);
    }

    @Override
    public void markFunctionAsHead(int fid) {
        log.debug("enter markFunctionAsHead, fid={}", fid);
        // Only one head is kept per code, region and region version. The group's previous head for
        // the same region and version loses its flag before this function gets it. Only curr is
        // put back into the cache.
        FunctionDto curr = functionCacheManager.get(fid);
        String code = curr.getCode();
        RegionDto region = curr.getRegion();
        RegionVersionDto version = curr.getRegionVersion();

        FunctionGroup group = functionCacheManager.getGroup(code);

        group.getHead(region, version).ifPresent(prev -> prev.setHead(false));

        curr.setHead(true);

        functionCacheManager.put(curr);

        log.debug("leave markFunctionAsHead, group={}", group);
    }

    @Override
    public void markFunctionToDelete(int fid) {
        log.debug("marking function={} to delete", fid);
        // Passing true creates the work session if there is none.
        WorkSession session = workSessionService.getWorkSession(true);

        WorkSessionElement wse = session.findElement(getType(fid), fid);
        // Stays fid unless the function is an edited copy (UPDATE). In that case the copy is
        // discarded and the base element it was made from is marked instead.
        int baseId = fid;
        if (wse != null) { // function is already in session

            log.debug("function already in session: {}", wse);
            MpOperation operation = wse.getOperation();
            if (operation == MpOperation.DELETE) {
                log.debug("function already marked to delete.");
                return; // function is already marked to delete in session
            } else if (operation == MpOperation.CREATE) {
                // A function created in this session has no stored original, so reverting the
                // creation removes it and nothing is left to mark.
                revertFunctionCreateState(fid); // removes function and element from session
                return;
            } else if (operation == MpOperation.UPDATE) {
                baseId = revertFunctionUpdateState(fid, wse);
            }
        }

        FunctionDto f = functionCacheManager.get(baseId);
        // The base id is passed both as the element id and as the base element id of the DELETE
        // entry.
        workSessionService.addToWorkSession(f.getMpElementType(), MpOperation.DELETE, f.getCode(), baseId,
                f.getRegionVersionId(), baseId);
        functionCacheManager.markFunctionToDelete(baseId, session.getId());

        log.debug("marking function={} to delete finished", fid);
    }

    private MpElementType getType(int fid) {
        FunctionDto functionDto = functionCacheManager.get(fid);
        return functionDto.getMpElementType();
    }

    /**
     * Deletes the edited copy and returns the base element id recorded in the session element, so
     * the caller can mark the original.
     */
    private int revertFunctionUpdateState(int fid, WorkSessionElement wse) {
        log.debug("reverting function:{} in update state", fid);
        int baseId;// if function was updated we need to revert changes and use base
        baseId = wse.getBaseElementId();
        revertFunctionChange(fid);
        log.debug("function in update state reverted.");
        return baseId;
    }

    private void revertFunctionCreateState(int fid) {
        log.debug("reverting function:{} in create state", fid);
        revertFunctionChange(fid);
        log.debug("function in create state reverted.");
    }

    @Override
    public void revertFunctionDelete(int fid) {
        // Passing false uses the existing session without creating one.
        WorkSession session = workSessionService.getWorkSession(false);
        int sid = session.getId();
        // The element is removed from the session, then the cache drops its delete mark, then the
        // tags of the head function are reactivated.
        workSessionService.removeElementFromSession(getType(fid), fid, sid);
        functionCacheManager.revertDelete(fid, sid);
        revertInactivationOfCategories(fid);
    }

    @Override
    public void revertFunctionDelete(int fid, int sessionId) {
        workSessionService.removeElementFromSession(getType(fid), fid, sessionId);
        functionCacheManager.revertDelete(fid, sessionId);
        revertInactivationOfCategories(fid);
    }

    @Override
    public void revertFunctionChange(int fid) {
        // The type and code are read from the cache before deleteFunction, because the inline
        // comment below says that call also removes the cache entry.
        WorkSession session = workSessionService.getWorkSession(false);
        int sid = session.getId();
        MpElementType type = getType(fid);
        String code = functionCacheManager.get(fid).getCode();
        crudService.deleteFunction(fid); // deletes db and cache entries both for create or update
        workSessionService.removeElementFromSession(type, fid, sid);
        functionCacheManager.revertUpdate(fid, sid);
        revertTagInactivation(code);
    }

    @Override
    public void revertFunctionChange(int fid, int sessionId) {
        MpElementType type = getType(fid);
        String code = functionCacheManager.get(fid).getCode();
        crudService.deleteFunction(fid); // deletes db and cache entries both for create or update
        workSessionService.removeElementFromSession(type, fid, sessionId);
        functionCacheManager.revertUpdate(fid, sessionId);
        revertTagInactivation(code);
    }

    @Override
    public void revert(WorkSessionElement wse) {
        log.debug("reverting: {}", wse);
        int fid = wse.getElementId();

        // Both FUNCTION and FLOW elements are accepted. Change operations revert the edit and
        // delete operations revert the mark. Any other operation does nothing.
        if (wse.getElementType() != MpElementType.FUNCTION && wse.getElementType() != MpElementType.FLOW) {
            throw new OblevikIllegalStateException("Assert failed: expected FUNCTION element");
        }

        if (wse.getOperation().isChange()) {
            revertFunctionChange(fid);
        } else if (wse.getOperation().isDelete()) {
            revertFunctionDelete(fid);
        }
    }

    @Override
    public void revertTagInactivation(String functionCode) {
        // A null profile code is passed straight on to the head lookup.
        revertTagInactivation(functionCode, null);
    }

    @Override
    public void revertTagInactivation(String functionCode, String profileCode) {
        log.debug("reactivating tags for function:{}", functionCode);
        // Tags are activated from the head's definition as stored in the DB. Nothing happens if
        // there is no head or the DB has no such definition.
        FunctionDto headCached = perspectiveProvider.getHeadFunction(functionCode, profileCode);
        if (headCached != null) {
            FunctionDto fromBase = mpService.getFunctionDefinitionFromDB(headCached.getId());
            if (fromBase != null) {
                functionTagService.activate(fromBase);
            }
        }
    }

    @Override
    public int changeName(int fid, String newCodeValue, String currentProfileCode) {
        try {
            // closeGroup in the finally block runs whichever path is taken, including when the
            // rename throws.
            SessionManager.openGroup();

            WorkSession session = workSessionService.getWorkSession(true);
            WorkSessionElement wse = session.findElement(MpElementType.FUNCTION, fid);
            // If the function was created in this session under a group, that group is made
            // current for the rename, so the removal and the re-creation are recorded in the same
            // group. The previous group id is restored afterwards.
            if (wse != null && wse.getOperation() == MpOperation.CREATE) {
                Integer groupId = wse.getGroupId();
                if (groupId != null) {
                    Integer currentGroupId = SessionManager.currentGroupId();
                    SessionManager.setCurrentGroupId(groupId);
                    try {
                        return changeNameInternal(fid, newCodeValue, currentProfileCode);
                    } finally {
                        SessionManager.setCurrentGroupId(currentGroupId);
                    }
                }
            }
            return changeNameInternal(fid, newCodeValue, currentProfileCode);
        } finally {
            SessionManager.closeGroup();
        }
    }

    /**
     * A rename is done as a removal of the old function plus creation of a new one from a copy of
     * the cached function. The new name is trimmed first and must be non-blank and differ from the
     * current name. For example, "  calc " against the name "calc" trims to "calc" and throws.
     */
    private int changeNameInternal(int fid, String newCodeValue, String currentProfileCode) {
        log.debug("changeName fid={}, newCodeValue={}", fid, newCodeValue);
        FunctionDto f = functionCacheManager.get(fid).copy();
        String newValue = StringUtils.trimToEmpty(newCodeValue);
        if (StringUtils.equals(f.getName(), newValue) || StringUtils.isBlank(newValue)) {
            throw new OblevikRuntimeException("Can not change name without insert new code value");
        }
        WorkSessionElement curWorkSessionElement = workSessionService.findElement(f.getMpElementType(), fid);
        // A function created in this session is reverted outright. Any other function is marked to
        // delete, which for an edited copy marks its base.
        if (curWorkSessionElement != null && curWorkSessionElement.getOperation() == MpOperation.CREATE) {
            revertFunctionChange(fid); // remove current object
        } else {
            markFunctionToDelete(fid); // marks current object in session to delete
        }

        // Id 0 makes the save an insert. Head is cleared and session id 0 is set so a new session
        // entry is created.
        f.setId(0);
        f.setName(newValue);
        f.setHead(false);
        f.setSessionId(0); // for createOrUpdate create new session

        // Region sync is on here, so if the new name already belongs to a function, that
        // function's region is used.
        int newFid = createOrUpdateFunction(f, currentProfileCode);

        log.debug("New function created fid={}", newFid);
        return newFid;
    }

    @Override
    public void copyToRegionVersion(FunctionDto src, RegionVersionDto regionVersionDto, boolean assertVersionNotSet,
            String currentProfileCode) {
        log.debug("copyToRegionVersion f={}, rv={}", src, regionVersionDto);
        // The copy becomes a new record (id 0, not head) bound to the given region version, with a
        // region built from that version's region id and code. It is saved with region sync off,
        // so this region is kept.
        FunctionDto f = src.copy();
        if (assertVersionNotSet && f.getRegionVersion() != null) {
            log.warn("RegionVersion already set {}", f.getRegionVersion());
            throw new OblevikRuntimeException("region version already set for function:" + f);
        }

        f.setId(0);
        f.setHead(false);
        f.setRegionVersion(regionVersionDto);
        f.setRegion(new RegionDto(regionVersionDto.getRegionId(), regionVersionDto.getRegionCode()));
        createOrUpdateFunction(f, false, currentProfileCode, false);
    }

    private void revertInactivationOfCategories(int fid) {
        FunctionDto f = functionCacheManager.get(fid);
        // The function may be missing from the cache. In that case tag reactivation is skipped.
        if (f != null) {
            revertTagInactivation(f.getCode());
        }
    }

    @Override
    public void markFunctionsToDelete(Collection<Integer> functionIds) {
        functionIds.forEach(this::markFunctionToDelete);
    }

    @Override
    public FunctionDto getFunction(int fid) {
        return functionCacheManager.get(fid);
    }

    @Override
    public ImportResult importFunction(FunctionDto f, String profileCode) {
        if (f.getRegion() != null && f.getRegion().getId() == null) {
            checkAndSetRegion(f, profileCode);
        }

        // Ids and session ids are local to a node, so an imported function is always treated as
        // new, and matching to existing functions is done by code and region version number.
        f.setId(0);                 // import new function - id from new nodes are different
        f.setSessionId(0);          // session id is different between nodes, force create session
        String code = f.getCode();
        String version = f.getRegionVersionNumber();
        int sid = workSessionService.getWorkSessionId();

        FunctionDto curr = findCurrentFunctionIncludingHeadsOutsideUserView(f, code, version, sid);
        log.debug("enter importFunction: \nto-import : {} \ncurrent   : {}", f, curr);

        // An existing function is compared against the import. With none, a function marked to
        // delete in this session may be restored. Otherwise the import is saved as a new function
        // with default tags.
        if (curr != null) {
            return importExistingFunction(f, curr);
        } else {
            boolean functionMarkedToDelete = perspectiveProvider.isFunctionMarkedToDelete(code, version, sid);
            if (functionMarkedToDelete) {
                return importMarkedToDeleteFunction(f, profileCode);
            }
        }
        createOrUpdateFunction(f, false, profileCode, true);
        return ImportResult.DONE;
    }

    private ImportResult importExistingFunction(FunctionDto f, FunctionDto existingFunction) {
        // validate profile
        String currProfile = existingFunction.getProfileCode();
        if (profilesAreDifferent(currProfile, f.getProfileCode())) {
            throw new ElementInManyProfilesException(SnapshotElement.FUNCTION,
                    f.getCode(),
                    currProfile,
                    f.getProfileCode());
        }
        // An existing function with no region is replaced by a regioned import: the old one is
        // marked to delete and the new one is created.
        if (existingFunction.getRegion() == null && f.getRegion() != null) {
            markFunctionToDelete(existingFunction.getId());
            createOrUpdateFunction(f, false, currProfile, true);
            return ImportResult.DONE;
        }
        // If the existing function has a region and the import has none or another region code,
        // the region is detached instead of the function being saved.
        if (existingFunction.getRegion() != null && (f.getRegion() == null || !existingFunction.getRegionCode()
                .equals(f.getRegionCode()))) {
            FunctionRegionDetacher region = applicationContext.getBean(FunctionRegionDetacher.class);
            region.detachRegion(existingFunction.getId(), f, null);
            return ImportResult.DONE;
        }
        // Content equal by checksum gives SKIP. Otherwise the import is saved under the existing
        // function's profile.
        if (FunctionChecksumHelper.isTheSameContent(existingFunction, f)) {
            log.debug("there is no diff between new function and current function, skip importing");
            return ImportResult.SKIP;
        }
        createOrUpdateFunction(f, false, currProfile, true);
        return ImportResult.DONE;
    }

    /**
     * A null on either side counts as the same profile. For example, null vs "A" gives false, and
     * "A" vs "B" gives true.
     */
    private boolean profilesAreDifferent(String profileCode, String otherProfileCode) {
        return profileCode != null
                && otherProfileCode != null
                && !profileCode.equals(otherProfileCode);
    }

    /**
     * First looks for the function in the user's current view for this code, version and session.
     * Failing that, it takes the first head of the code's group that has the import's profile but
     * a different region code, with nulls matching nulls. Such a head then leads to the
     * region-mismatch branch of importExistingFunction.
     */
    private FunctionDto findCurrentFunctionIncludingHeadsOutsideUserView(FunctionDto f,
            String code,
            String version,
            int sid) {
        FunctionDto inCurrentView = perspectiveProvider.findFunctionByCurrentVersion(code, version, sid);
        if (inCurrentView != null) {
            return inCurrentView;
        }
        return functionCacheManager.getGroup(code)
                .getHeads()
                .stream()
                .filter(h -> Objects.equals(h.getProfileCode(), f.getProfileCode()))
                .filter(h -> !Objects.equals(h.getRegionCode(), f.getRegionCode()))
                .findFirst()
                .orElse(null);
    }

    private ImportResult importMarkedToDeleteFunction(FunctionDto f, String profileCode) {
        log.debug("function is marked to delete in user's session: {}", f);

        // If the import matches the version marked to delete, the delete is reverted instead of
        // saving a duplicate. Otherwise the import is saved as new.
        FunctionDto curr = perspectiveProvider.findFunctionByCurrentVersion(f.getCode(), f.getRegionVersionNumber());
        if (FunctionChecksumHelper.isTheSameContent(curr, f)) {
            log.debug("there is no diff between new function and version marked to delete, revert function delete");
            revertFunctionDelete(curr.getId());
            return ImportResult.DONE;
        }
        log.debug("new function is different from the version marked to delete, proceed with import");
        createOrUpdateFunction(f, false, profileCode, true);
        return ImportResult.DONE;
    }

    @Override
    public void detachFromHead(int fid) {
        log.debug("enter detachFromHead, fid={}", fid);
        // The definition is reread from the DB, and the cache entry is removed before being put
        // again, so the cache holds the stored state.
        FunctionDto f = mpService.getFunctionDefinitionFromDB(fid);
        functionCacheManager.remove(fid);
        functionCacheManager.put(f);
        functionCacheManager.invalidateRuntimeCache(f); // must be hard invalidated
        log.debug("leave detachFromHead, fid={}", fid);
        log.debug("cache after detach: \n{}", functionCacheManager.getGroup(f.getCode()));
    }

    @Override
    public boolean isWriteAccess(FunctionDto function) {
        return accessService.checkFunWriteRight(function);
    }

    @Override
    public boolean isAnyFunctionWithRegionAssign(List<Integer> fids) {
        // Returns on the first function that has a region. An empty list gives false.
        for (Integer fid : fids) {
            if (functionCacheManager.get(fid).getRegion() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDuplicate(String newCode) {
        // The session is not created here. Without one, the duplicate check gets a null session
        // id.
        WorkSession workSession = workSessionService.getWorkSession(false);
        return functionCrudService.isDuplicate(newCode, Objects.isNull(workSession) ? null : workSession.getId());
    }

    @Override
    public boolean exists(int fid) {
        return functionCacheManager.get(fid) != null;
    }

    @Override
    public long countInVersion(
            String profileCode,
            String regionCode,
            String regionVersionNumber,
            Set<String> filterByType) {
        // The view is read inside computeWithBoundSession with false, and its size passes through
        // intValue before being returned as a long.
        return bindHelperService
                .computeWithBoundSession(false,
                        () -> getFunctionViewByGivenProfileCode(profileCode,
                                regionCode,
                                regionVersionNumber,
                                filterByType)
                                .size())
                .intValue();
    }

    private List<FunctionDto> getFunctionViewByGivenProfileCode(
            String profileCode,
            String regionCode,
            String regionVersionNumber,
            Set<String> filterByType) {
        // A null or empty type filter returns the whole view. Otherwise each function's type is
        // lowercased before the lookup, so filter entries must be lowercase: {"script"} matches
        // type "Script".
        if (CollectionUtils.isEmpty(filterByType)) {
            return perspectiveProvider.getFunctionViewByGivenProfileCode(regionCode, regionVersionNumber, profileCode);
        }
        return perspectiveProvider.getFunctionViewByGivenProfileCode(regionCode, regionVersionNumber, profileCode)
                .stream()
                .filter(f -> filterByType.contains(f.getType().toLowerCase()))
                .toList();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

}
