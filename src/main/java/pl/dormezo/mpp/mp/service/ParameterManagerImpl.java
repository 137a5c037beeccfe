/*
 * Manages parameters inside a user's work session: creating and importing them, opening edits,
 * renaming, deleting, reverting, and attaching or detaching region versions. Most changes follow
 * one pattern. A temporary parameter is created through the CRUD service and rows are copied or
 * imported into it. The temporary id is then activated under a code, and the result, often with
 * its SHA-1 digest, is put into the parameter cache with its index invalidated. The work-session
 * service records each change as an element with an operation (CREATE, UPDATE, DELETE), and later
 * calls read that operation to decide whether to revert, reuse or re-mark an element. Multi-step
 * changes run inside SessionManager groups, and masters have companion paths that carry deletions,
 * detaches, code changes and level edits to their slave aliases.
 */
package pl.dormezo.mpp.mp.service;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.exception.ImportException;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.exception.ElementInManyProfilesException;
import pl.dormezo.mpp.exception.parameter.ParameterNotFoundException;
import pl.dormezo.mpp.imports.parameter.entry.executor.CopyEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.dao.ParamDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.helper.ParamInfoOrigin;
import pl.dormezo.mpp.mp.service.helper.ParamSha1;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Service;
import pl.dormezo.mpp.mp.service.parameter.ParameterProvider;
import pl.dormezo.mpp.mp.service.parameter.alias.AliasUpdateVisitor;
import pl.dormezo.mpp.mp.service.parameter.alias.AliasUpdateVisitorContext;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelHolder;
import pl.dormezo.mpp.mp.service.parameter.validator.ParameterValidator;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.search.ParamSearchService;
import pl.dormezo.mpp.mp.service.tag.TagAccessChecker;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.tag.param.ParamTagService;
import pl.dormezo.mpp.mp.service.util.LoggingProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListenerFromSub;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Spring bean registered under an explicit name. It receives the ApplicationContext through
 * setApplicationContext and uses it only to fetch RegionService on demand in checkAndSetRegion.
 */
@Slf4j
@Service("parameterManagerImpl")
public class ParameterManagerImpl implements ParameterManager, ApplicationContextAware {

    @Autowired
    private ParamCacheManager paramCacheManager;
    @Autowired
    private ParameterConverter parameterConverter;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private WorkSessionBinder sessionBinder;
    @Autowired
    private TagService tagService;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private ParamDao paramDao;
    @Autowired
    private ParamSha1Service sha1Service;
    @Autowired
    private ParamSearchService paramSearchService;
    @Autowired
    private TagAccessService tagAccessService;
    @Autowired
    private ParamTagService paramTagService;
    @Autowired
    private ParameterProvider paramProvider;
    @Autowired
    private ParameterRepository parameterRepository;
    /**
     * All AliasUpdateVisitor beans. An alias is edited when any visitor reports that a visit is
     * required, and after that every visitor is applied to it.
     */
    @Autowired
    private List<AliasUpdateVisitor> aliasUpdateVisitors;
    /**
     * All ParameterValidator beans. They run first in both internalImport and
     * validateBeforeUpdate, so a validator that throws stops the operation before tags or
     * parameters are written.
     */
    @Autowired
    private List<ParameterValidator> parameterValidators;
    /**
     * Filled by setApplicationContext rather than by injection, so it stays null until Spring
     * calls that method.
     */
    private ApplicationContext applicationContext;
    @Autowired
    private MpCrudService2 crudService;
    @Autowired
    private TagAccessChecker tagAccessChecker;

    /**
     * A master without a region version matches aliases of every region version. Otherwise the two
     * versions must be equal by equals.
     */
    private static boolean isRegionVersionEqual(ParameterDto masterParameterDto, ParameterDto parameterDto) {
        return masterParameterDto.getRegionVersion() == null || masterParameterDto.getRegionVersion().equals(parameterDto.getRegionVersion());
    }

    /**
     * The existing parameter comes from a case-insensitive lookup, so a request whose name is not
     * exactly equal is rejected. Example: creating Rate when RATE exists throws, while creating
     * Rate when Rate exists passes and the import goes on.
     */
    private static void checkIfParameterChanged(ParameterDto p, Parameter oldParam) {
        final boolean caseChanged = !p.getName().equals(oldParam.getName());

        if (caseChanged) {
            throw new OblevikPersistenceException("Parameter with name " + p.getName() + " already exists in case " + oldParam.getName());
        }
    }

    @Override
    public ParameterDto createParameter(ParameterDto param, String currentProfileCode) {
        return createParameter(param, true, currentProfileCode);
    }

    @Override
    public ParameterDto createParameter(ParameterDto param, boolean syncRegionIfNeeded, String currentProfileCode) {
        findParameterByNameCaseInsensitive(param.getName(), param.getRegionVersion()).ifPresent(existing -> checkIfParameterChanged(param, existing));
        return internalImport(param, null, syncRegionIfNeeded, currentProfileCode, tagAccessChecker.canUseTagForNewParameterInProfile(currentProfileCode));
    }

    @Override
    public boolean hasWriteAccess(ParameterDto parameter) {
        return this.tagAccessService.checkParWriteRight(parameter);
    }

    @Override
    public ImportResult importParameter(ParameterDto p, ImportParameterEntriesExecutor executor, String currentProfileCode) {
        return importParameter(p, executor, true, currentProfileCode);
    }

    @Override
    public ImportResult importParameter(ParameterDto p, ImportParameterEntriesExecutor executor, boolean checkContent, String currentProfileCode) {
        String code = p.getCode();
        String version = p.getRegionVersionNumber();
        int sid = workSessionService.getWorkSessionId();
        ParameterDto curr = findCurrentParameterIncludingHeadsOutsideUserView(p, code, version, sid);

        if (curr != null) {
            String currProfile = curr.getProfileCode();
            if (duplicateProfiles(currProfile, p.getProfileCode()))
                throw new ElementInManyProfilesException(SnapshotElement.PARAM, code, currProfile, p.getProfileCode());
        }

        log.debug("enter importParameter, checkContent={}: \nto-import : {} \ncurrent   : {}", checkContent, p, curr);
        if (curr != null) {
            // A region is being added. The old unregioned parameter is marked for deletion in the
            // session before the new one is imported, with default tags applied.
            if (curr.getRegion() == null && p.getRegion() != null) {
                markParameterToDelete(curr.getId(), currentProfileCode);
                this.internalImport(p, executor, false, currentProfileCode, true);
                return ImportResult.DONE;
            }

            // The region was removed or its code changed. Example: current region R1 and incoming
            // R2 or none. Tags are persisted first so the replacement carries stored categories
            // into the detach.
            if (curr.getRegion() != null && (p.getRegion() == null || !StringUtils.equals(curr.getRegion().getCode(), p.getRegion().getCode()))) {
                List<TagDto> persistedCategories = this.tagService.saveTagsIfNecessary(p.getCategories());
                p.setCategories(persistedCategories);

                // The detach runs inside a bound work session, and the incoming definition is used
                // as the replacement for every head of the code.
                this.sessionBinder.executeWithBoundSession(true, () -> detachRegionConsideringAliases(curr, p, executor, currentProfileCode));
                return ImportResult.DONE;
            }
            //sprawdzamy zgodność nagłówków i danych
            if (checkContent && isTheSameContent(curr, p, executor)) {
                log.debug("there is no diff between new parameter and current parameter, skip importing");
                return ImportResult.SKIP;
            }
        }

        // Reached when there is no current parameter, when the content differs, or when
        // checkContent is false. Region sync is off here and default tags are applied.
        this.internalImport(p, executor, false, currentProfileCode, true);
        return ImportResult.DONE;
    }

    /**
     * Two profiles conflict only when both are set and differ; a null on either side is never a
     * conflict.
     */
    private boolean duplicateProfiles(String profileCode, String otherProfileCode) {
        return profileCode != null && otherProfileCode != null && !profileCode.equals(otherProfileCode);
    }

    /**
     * Looks first in the user's current view for this code and region version number. Failing
     * that, it falls back to a head of the same code and profile whose region code differs, so a
     * parameter that moved between regions is still found. Example: importing code X for region R2
     * when only a head of X in R1 exists returns that R1 head, which importParameter then treats
     * as a region change.
     */
    private ParameterDto findCurrentParameterIncludingHeadsOutsideUserView(ParameterDto p, String code, String version, int sid) {
        final ParameterDto inCurrentView = perspectiveProvider.findParameterByCurrentVersion(code, version, sid);

        if (inCurrentView != null)
            return inCurrentView;

        return paramCacheManager.getGroup(code).getHeads()
                .stream()
                .filter(h -> Objects.equals(h.getProfileCode(), p.getProfileCode()))
                .filter(h -> !Objects.equals(h.getRegionCode(), p.getRegionCode()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Does the cheap check first: the serialized metadata must match exactly. Only then does it
     * compare the stored SHA-1 of the current parameter with a SHA-1 built from the incoming
     * header digest and the executor's entries digest.
     */
    private boolean isTheSameContent(ParameterDto curr, ParameterDto next, ImportParameterEntriesExecutor executor) {
        String currHeader = ParamSha1Helper.serializeParamMetadata(curr);
        String nextHeader = ParamSha1Helper.serializeParamMetadata(next);
        if (!currHeader.equals(nextHeader)) {
            log.debug("header diff: \n curr: {}\n next: {}", currHeader, nextHeader);
            return false;
        }

        final String currSha1 = sha1Service.getParamSha1(curr.getId()).getSha1();

        final String nextHeaderSha1 = ParamSha1Helper.getHeaderSha1(next);
        final String nextMatrixSha1 = executor.getEntriesDigest();
        final String nextSha1 = ParamSha1Helper.getSha1(nextHeaderSha1, nextMatrixSha1);

        log.debug("curr sha1: {}", currSha1);
        log.debug("next sha1: {}", nextSha1);

        return currSha1.equals(nextSha1);
    }

    @LogExecutionTime
    private ParameterDto internalImport(ParameterDto param, ImportParameterEntriesExecutor importEntriesExecutor, boolean syncRegionIfNeeded, String currentProfileCode, boolean setDefaultTags) {
        if (log.isDebugEnabled()) log.debug("enter internalImport code={}, def={}", param.getCode(), param.toString(true));

        for (ParameterValidator validator : parameterValidators) validator.validate(param);

        List<TagDto> persistedCategories = tagService.saveTagsIfNecessary(param.getCategories());
        param.setCategories(persistedCategories);

        checkAndSetRegion(param);

        ParameterDto tempParameter = this.crudService.createTempParameter(param, syncRegionIfNeeded, currentProfileCode, setDefaultTags);
        if (param.isMaster() && importEntriesExecutor != null) {
            importEntriesExecutor.importEntries(tempParameter.getId());
        }

        param = this.crudService.activateParameter(tempParameter.getId(), param.getCode());

        final ParamSha1 paramSha1 = sha1Service.getParamSha1(param.getId());
        param.setDigest(paramSha1.getSha1());
        paramCacheManager.putAndInvalidateIndex(param);

        if (log.isDebugEnabled()) log.debug("leave internalImport code={}", param.getCode());
        return param;
    }

    @Override
    public Optional<Parameter> findParameterByNameCaseInsensitive(String name, RegionVersionDto regionVersion) {
        if (regionVersion == null) {
            return parameterRepository.findByNameLikeIgnoreCase(name).stream().findAny();
        } else {
            return parameterRepository.findByNameLikeIgnoreCaseWithRegion(name, regionVersion.getRegionCode(), regionVersion.getNumber());
        }
    }

    /**
     * Resolves the region version only when no version id is set and both region and region code
     * are present; otherwise the parameter is left as it is. It rejects with an ImportException a
     * region that has no version in the parameter's profile, and also a region on a dictionary
     * parameter.
     */
    private void checkAndSetRegion(ParameterDto param) {
        if (param.getRegionVersionId() != null) {
            return;
        }

        if (param.getRegion() != null && param.getRegionCode() != null) {
            // RegionService is fetched from the context at call time rather than injected as a
            // field.
            final RegionVersionDto version = applicationContext.getBean(RegionService.class).findVersionBy(param.getRegionCode(), param.getProfileCode());
            if (version == null)
                throw new ImportException(Messages.message("parametrization.parameters.import.error.regionNotInProfile", param.getRegion().getCode()));

            if (param.isDictionary())
                throw new ImportException(Messages.message("parametrization.parameters.import.error.regionAssignedToDictionary", param.getCode()));

            param.setRegionVersion(version);
        }

    }

    @Override
    public ParameterDto updateParameterDefinition(ParameterDto parameterDto, IntegerProgressListener copyProgressListener, String currentProfileCode) {
        log.debug("enter updateParameterDefinition: {}", parameterDto);

        int pid = parameterDto.getId();
        validateBeforeUpdate(parameterDto, pid);
        ParameterDto curParam = paramCacheManager.get(pid);
        boolean restructRequired = checkRestructRequired(curParam.getAllLevels(), parameterDto.getAllLevels());

        log.debug("RestructRequired: {}", restructRequired);
        if (restructRequired && !parameterDto.isSlave())
            parameterDto = restructParameter(parameterDto, copyProgressListener, curParam, currentProfileCode);
        else {
            ParamSha1 paramSha1 = sha1Service.getParamSha1(parameterDto.getId());
            parameterDto.setDigest(paramSha1.getSha1());
            Parameter paramJPA = this.crudService.updateParameterDefinition(parameterDto);
            parameterDto = this.parameterConverter.toDto(paramJPA);
        }

        paramCacheManager.putAndInvalidateIndex(parameterDto);
        return parameterDto;
    }

    /**
     * Runs the validators, then requires the work session to hold this pid as a PARAMETER element
     * with a matching element id and an operation inside OP_CHANGES. Any other operation fails
     * with a runtime exception.
     */
    private void validateBeforeUpdate(ParameterDto parameterDto, int pid) {
        String code = parameterDto.getCode();
        for (ParameterValidator validator : parameterValidators) validator.validate(parameterDto);

        WorkSessionElement curElement = workSessionService.findElement(MpElementType.PARAMETER, pid);
        if (curElement == null)
            throw new OblevikRuntimeException(Messages.message("parametrization.parameters.import.error.parameter0NotFoundInSession", pid));

        if (curElement.getElementId() != pid)
            throw new OblevikRuntimeException(Messages.message("parametrization.parameters.import.error.pid0MismatchWithSession", pid, curElement.getElementId()));

        if (!MpOperation.OP_CHANGES.contains(curElement.getOperation()))
            throw new OblevikRuntimeException(Messages.message("parametrization.parameters.import.error.parameter0HasIncorrectOperation1", code, curElement.getOperation()));
    }

    /**
     * Creates a temporary parameter from the new definition and copies the old rows through a
     * transformer that maps columns by level id. It then activates the temporary parameter under
     * the same code.
     */
    private ParameterDto restructParameter(ParameterDto parameterDto, IntegerProgressListener copyProgressListener, ParameterDto curParam, String currentProfileCode) {
        final ParameterDto tempParameter = this.crudService.createTempParameter(parameterDto, currentProfileCode);

        final ParameterEntryTransformer transformer = prepareEntryTransformer(curParam.getAllLevels(), parameterDto.getAllLevels());
        this.crudService.copyRows(curParam, tempParameter, transformer, copyProgressListener);

        parameterDto = this.crudService.activateParameter(tempParameter.getId(), parameterDto.getCode());
        return parameterDto;
    }

    @Override
    public ParameterDto updateParameterDefinition(ParameterDto parameterDto, String currentProfileCode) {
        return updateParameterDefinition(parameterDto, null, currentProfileCode);
    }

    @Override
    public ParameterDto getCurrentParameter(String parameterName) {
        return getCurrentParameter(parameterName, null);
    }

    @Override
    public ParameterDto getCurrentParameter(String parameterName, String profileCode) {
        return perspectiveProvider.getParameter(parameterName, profileCode);
    }

    @Override
    public ParameterDto getParameterFromCache(int pid) {
        return paramCacheManager.get(pid);
    }

    @Override
    public ParameterDto getFreshParameter(int pid) {
        return paramProvider.getFreshInstance(pid).orElseThrow(() -> new ParameterNotFoundException("no parameter with id:" + pid));
    }

    /**
     * Builds a row mapper from old column positions to the new level order. Old positions are
     * indexed by level id. Each new level takes the old cell with the same id, or an empty string
     * when it has a positive new temporary id. Example: old ids [10,20,30], new levels [30, new,
     * 10] and row [a,b,c] give [c, "", a], and level 20 is dropped.
     */
    private ParameterEntryTransformer prepareEntryTransformer(List<ParameterLevelDto> curList, List<ParameterLevelDto> newList) {
        Map<Integer, Integer> curCols = new HashMap<>();

        int idx = 0;

        for (ParameterLevelDto lev : curList) {
            curCols.put(lev.getId(), idx++);
        }

        final int newColCount = newList.size();

        return (String[] inputRow) -> {
            String[] result = new String[newColCount];

            for (int i = 0; i < newColCount; i++) {
                ParameterLevelDto newCol = newList.get(i);
                result[i] = newCol.getNewTmpId() > 0 ? "" : getCell(inputRow, curCols.get(newCol.getId()));
            }

            return result;
        };
    }

    /**
     * A null row or an index past the row's end yields null instead of throwing, so short rows are
     * padded with nulls.
     */
    private String getCell(String[] levels, int index) {
        return levels != null && index < levels.length ? levels[index] : null;
    }

    /**
     * Returns true on the first structural difference. That is a different count, any newly added
     * level, a different id or concrete level class at the same position, or an output level whose
     * external flag flipped. Levels are compared by position, so a reordering counts as a change.
     * Example: ids [10,20] against [20,10] give true, while identical lists with the same classes
     * and flags give false.
     */
    boolean checkRestructRequired(List<ParameterLevelDto> curList, List<ParameterLevelDto> newList) {
        if (curList.size() != newList.size())
            return true;

        for (int i = 0; i < curList.size(); i++) {
            ParameterLevelDto curLevel = curList.get(i);
            ParameterLevelDto newLevel = newList.get(i);

            if (newLevel.getNewTmpId() > 0)
                return true;

            if (curLevel.getId() != newLevel.getId())
                return true;

            if (!StringUtils.equals(curLevel.getClass().getName(), newLevel.getClass().getName()))
                return true;

            // Both levels are OutputLevelDto here, because their class names were just found
            // equal.
            if (newLevel instanceof OutputLevelDto) {
                final OutputLevelDto newOutputLevel = (OutputLevelDto) newLevel;
                final OutputLevelDto curOutputLevel = (OutputLevelDto) curLevel;

                if (curOutputLevel.isExternal() != newOutputLevel.isExternal())
                    return true;
            }
        }

        return false;

    }

    @Override
    public ParameterDto beginEdit(String paramCode, IntegerProgressListener copyProgressListener, boolean emptyMatrix, String currentProfileCode) {
        log.debug("enter beginParameterEdit code={}, empty={}", paramCode, emptyMatrix);

        return sessionBinder.computeWithBoundSession(true, () -> beginEditWithBoundSession(paramCode, copyProgressListener, emptyMatrix, currentProfileCode));
    }

    /**
     * Logs and rethrows any runtime failure, so the error is recorded here whatever the caller
     * does with it. Elapsed time is logged only on success.
     */
    private ParameterDto beginEditWithBoundSession(String paramCode, IntegerProgressListener copyProgressListener, boolean emptyMatrix, String currentProfileCode) {
        try {
            final long t = System.currentTimeMillis();
            log.debug("using worksession: {}", SessionManager.current());
            final ParameterDto srcParam = this.perspectiveProvider.getParameter(paramCode, currentProfileCode);
            log.debug("source param for beginParameterEdit: {}", srcParam);

            ParameterDto param = beginParameterEdit(paramCode, copyProgressListener, emptyMatrix, srcParam, currentProfileCode);

            log.debug("leave beginParameterEdit code={}, time={}", paramCode, System.currentTimeMillis() - t);
            return param;
        } catch (RuntimeException ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Same as above, but the caller supplies the source definition and no progress listener is
     * used.
     */
    private ParameterDto beginEditWithBoundSession(String paramCode, boolean emptyMatrix, ParameterDto srcParam, String currentProfileCode) {
        try {
            final long t = System.currentTimeMillis();
            log.debug("using worksession: {}", SessionManager.current());
            ParameterDto param = beginParameterEdit(paramCode, null, emptyMatrix, srcParam, currentProfileCode);

            log.debug("leave beginParameterEdit code={}, time={}", paramCode, System.currentTimeMillis() - t);
            return param;
        } catch (RuntimeException ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * If the source is already in the session with a change operation, the cached session copy is
     * returned and nothing is copied, so a repeat call returns the existing copy. Any other
     * recorded operation throws. Otherwise a temporary copy is created and rows are copied unless
     * emptyMatrix is set. The copy is then activated under the same code, given its digest and
     * cached.
     */
    private ParameterDto beginParameterEdit(String paramCode, IntegerProgressListener copyProgressListener, boolean emptyMatrix, ParameterDto srcParam, String currentProfileCode) {
        WorkSessionElement wsElement = workSessionService.findElement(MpElementType.PARAMETER, srcParam.getId());

        if (wsElement != null) {
            if (!MpOperation.OP_CHANGES.contains(wsElement.getOperation())) {
                log.debug("Parametr in session, but operaion incorrect: {}", wsElement.getOperation());
                throw new OblevikRuntimeException(Messages.message("parametrization.parameters.import.error.parameter0InSessionButIncorrectOperation1", paramCode, wsElement.getOperation()));
            }

            return getParameterFromCache(wsElement.getElementId());
        }

        final ParameterDto tempParameter = this.crudService.createTempParameter(srcParam, currentProfileCode);
        log.debug("created temp parameter: {}", tempParameter);

        if (!emptyMatrix) this.crudService.copyRows(srcParam, tempParameter, null, copyProgressListener);
        ParameterDto param = this.crudService.activateParameter(tempParameter.getId(), paramCode);

        final ParamSha1 paramSha1 = sha1Service.getParamSha1(param.getId());
        param.setDigest(paramSha1.getSha1());

        paramCacheManager.putAndInvalidateIndex(param);
        return param;
    }

    @Override
    public ParameterDto beginEdit(@NotNull ParameterDto parameterDto, boolean emptyMatrix, String currentProfileCode) {
        String paramCode = parameterDto.getCode();
        log.debug("enter beginParameterEdit code={}, empty={}", paramCode, emptyMatrix);
        return sessionBinder.computeWithBoundSession(true, () -> beginEditWithBoundSession(paramCode, emptyMatrix, parameterDto, currentProfileCode));
    }

    @Override
    public ParameterDto fetchFromHistory(int srcPid, IntegerProgressListener copyProgressListener, String currentProfileCode) {
        log.debug("enter fetchFromHistory srcPid={}", srcPid);
        try {
            ParameterDto parameterDto = paramCacheManager.get(srcPid);

            return internalImport(parameterDto, new CopyEntriesImportExecutor(parameterDto, copyProgressListener,
                    this, this.crudService), true, currentProfileCode, false);
        } finally {
            log.debug("leave fetchFromHistory");
        }
    }

    @Override
    public ParameterDto beginEdit(String paramCode, boolean emptyMatrix, String currentProfileCode) {
        return this.beginEdit(paramCode, (IntegerProgressListener) null, emptyMatrix, currentProfileCode);
    }

    @Override
    public ParameterDto changeCode(String paramCode, String newParamCode, IntegerProgressListener copyProgressListener, String currentProfileCode) {

        try {
            SessionManager.openGroup();
            log.debug("enter changeCode paramCode={}, newParamCode={}", paramCode, newParamCode);

            final long t = System.currentTimeMillis();
            final String trimmedNewParamCode = StringUtils.trimToEmpty(newParamCode);
            if (org.apache.commons.lang3.StringUtils.equals(paramCode, trimmedNewParamCode) || org.apache.commons.lang3.StringUtils.isBlank(trimmedNewParamCode)) {
                throw new IllegalArgumentException(Messages.message("parametrization.parameters.newNameMustBeProvided"));
            }

            // If the source was created in this session within a group, the rename runs under that
            // group's id, and the previous current group id is restored afterwards.
            return this.sessionBinder.computeWithBoundSession(false, () -> {
                final ParameterDto srcParam = perspectiveProvider.getParameter(paramCode, currentProfileCode);
                final WorkSession session = this.workSessionService.getWorkSession(true);
                final WorkSessionElement wse = srcParam == null ? null : session.findElement(MpElementType.PARAMETER, srcParam.getId());
                if (wse != null && wse.getOperation() == MpOperation.CREATE) {
                    final Integer groupId = wse.getGroupId();
                    if (groupId != null) {
                        final Integer currentGroupId = SessionManager.currentGroupId();
                        SessionManager.setCurrentGroupId(groupId);
                        try {
                            return changeCodeWithBoundSession(paramCode, trimmedNewParamCode, copyProgressListener, t, currentProfileCode);
                        } finally {
                            SessionManager.setCurrentGroupId(currentGroupId);
                        }
                    }
                }

                return changeCodeWithBoundSession(paramCode, trimmedNewParamCode, copyProgressListener, t, currentProfileCode);
            });
        } finally {
            SessionManager.closeGroup();
        }
    }

    /**
     * Copies the definition and rows into a temporary parameter before touching the source. A
     * source created in this session is reverted outright instead of being marked for deletion.
     * The temporary parameter is then activated under the new code. For a master with slaves, each
     * slave's master name is then rewritten to the new code.
     */
    private ParameterDto changeCodeWithBoundSession(String paramCode, String newParamCode, IntegerProgressListener copyProgressListener, long startTimeMillis, String currentProfileCode) {
        try {
            final ParameterDto srcParam = perspectiveProvider.getParameter(paramCode, currentProfileCode);
            log.debug("source param to change code: {}", srcParam);
            if (srcParam == null) throw new ParameterNotFoundException(paramCode);
            final ParameterDto tempParameter = this.crudService.createTempParameter(srcParam, true, currentProfileCode, false);
            log.debug("created temp parameter: {}", tempParameter);
            this.crudService.copyRows(srcParam, tempParameter, null, copyProgressListener);
            // usuwamy SRC z sesji + markujemy SRC do usunięcia (jezeli jest pierwary)

            WorkSessionElement curWorkSessionElement = workSessionService.findElement(MpElementType.PARAMETER, srcParam.getId());

            if (curWorkSessionElement != null && curWorkSessionElement.getOperation() == MpOperation.CREATE) {
                revertParameterChange(srcParam.getId(), currentProfileCode);
            } else {
                markParameterToDelete(srcParam.getId(), currentProfileCode);
            }

            ParameterDto param = this.crudService.activateParameter(tempParameter.getId(), newParamCode);
            this.paramCacheManager.putAndInvalidateIndex(param);

            // Slaves are looked up by the old code, which still names them as master at this
            // point.
            if (param.isMaster() && hasSlaves(paramCode, currentProfileCode)) updateMasterCodeInSlaves(paramCode, newParamCode, currentProfileCode);

            log.debug("leave changeCode newParamCode={}, time={}", newParamCode, System.currentTimeMillis() - startTimeMillis);
            return param;
        } catch (RuntimeException ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    private boolean hasSlaves(String masterCode, String profileCode) {
        return !paramSearchService.findAllSlaves(masterCode, profileCode).isEmpty();
    }

    /**
     * Opens each slave with emptyMatrix set, so no rows are copied into its edit copy, then
     * changes only its master name and saves the definition. The edit copy is then registered in
     * the work session against the slave's original id.
     */
    private void updateMasterCodeInSlaves(String masterCode, String newMasterCode, String currentProfileCode) {
        for (ParameterDto slave : getSlaves(masterCode, currentProfileCode)) {
            ParameterDto editedSlave = beginEdit(slave.getCode(), true, currentProfileCode);
            editedSlave.setMasterName(newMasterCode);

            updateParameterDefinition(editedSlave, currentProfileCode);
            this.workSessionService.addParameterIntoWorkSession(editedSlave.getId(), editedSlave.getCode(), editedSlave.getRegionVersionId(), slave.getId());
        }
    }

    private Collection<ParameterDto> getSlaves(String masterCode, String profileCode) {
        return paramSearchService.findAllSlaves(masterCode, profileCode);
    }

    @Override
    public void revertParameterChange(int pid, String currentProfileCode) {
        final WorkSession session = workSessionService.getWorkSession(false);
        final int sid = session.getId();
        this.crudService.deleteParameter(pid);
        this.workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sid);
        this.paramCacheManager.revertUpdate(pid);
        revertInactivationOfCategories(pid, currentProfileCode);
    }

    @Override
    public void revertParameterChange(int pid, String currentProfileCode, int sessionId) {
        this.crudService.deleteParameter(pid);
        this.workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sessionId);
        this.paramCacheManager.revertUpdate(pid);
        revertInactivationOfCategories(pid, currentProfileCode);
    }

    @Override
    public void revert(WorkSessionElement wse, String currentProfileCode) {
        log.debug("reverting: {}", wse);

        int pid = wse.getElementId();

        if (wse.getElementType() != MpElementType.PARAMETER)
            throw new OblevikIllegalStateException("Assert failed: expected parameter element");

        if (wse.getOperation().isChange()) revertParameterChange(pid, currentProfileCode);
        else if (wse.getOperation().isDelete()) revertParameterDelete(pid, currentProfileCode);
    }

    @Override
    public void markParameterToDelete(int pid, String currentProfileCode) {
        WorkSession session = workSessionService.getWorkSession(true);
        markParameterToDelete(pid, currentProfileCode, session);
    }

    @Override
    public void markParameterToDeleteConsideringAliases(Set<String> codes, String currentProfileCode) {
        sessionBinder.executeWithBoundSession(true, () -> {
            WorkSession session = this.workSessionService.getWorkSession(false);
            Set<Integer> markedAliasesToDelete = new HashSet<>();

            codes.stream()
                    .map(this::getCurrentParameter)
                    .sorted(Comparator.comparing(ParameterDto::isMaster).reversed())
                    .filter(param -> !markedAliasesToDelete.contains(param.getId()))
                    .forEach(param -> markedAliasesToDelete.addAll(markParameterToDeleteConsideringAliases(currentProfileCode, session, param)));
        });
    }

    /**
     * A master with aliases in its region version has every alias marked, then the master itself,
     * inside one SessionManager group, and the alias ids are returned. A plain parameter, a slave,
     * or a master without aliases is marked alone, and an empty set is returned.
     */
    private Set<Integer> markParameterToDeleteConsideringAliases(String currentProfileCode, WorkSession session, ParameterDto
            parameter) {
        final Set<Integer> markedAliasesToDelete = new HashSet<>();

        if (parameter.isMaster()) {
            final Set<Integer> aliases = FilterFromSessionOrHead.filter(getAliasesInMasterVersion(parameter));

            if (!aliases.isEmpty()) {
                SessionManager.openGroup();

                try {
                    aliases.forEach(it -> {
                        markParameterToDelete(it, currentProfileCode, session);
                        markedAliasesToDelete.add(it);
                    });

                    markParameterToDelete(parameter.getId(), currentProfileCode, session);
                } finally {
                    SessionManager.closeGroup();
                }

                return markedAliasesToDelete;
            }
        }

        markParameterToDelete(parameter.getId(), currentProfileCode, session);
        return markedAliasesToDelete;
    }

    /**
     * The outcome depends on what the session already holds for pid. DELETE is left as it is.
     * CREATE is reverted, so the new parameter simply goes away. UPDATE is reverted and the
     * deletion is recorded against the base element instead. Example: pid 42 in UPDATE with base
     * 17 reverts 42, then adds DELETE for 17 and marks 17 in the cache. With no element, pid
     * itself is marked.
     */
    private void markParameterToDelete(int pid, String currentProfileCode, WorkSession session) {
        log.debug("marking parameter={} in profile:{}", pid, currentProfileCode);

        WorkSessionElement wse = session.findElement(MpElementType.PARAMETER, pid);
        int baseId = pid;
        if (wse != null) {
            log.debug("parameter already in session: {}", wse);
            MpOperation operation = wse.getOperation();

            if (operation == MpOperation.DELETE) {
                log.debug("parameter already marked to delete.");
                return;
            }
            if (operation == MpOperation.CREATE) {
                revertCreateState(pid, currentProfileCode);
                return;
            }
            if (operation == MpOperation.UPDATE) baseId = revertUpdateState(pid, currentProfileCode, wse);
        }
        // The parameter is read from the cache after any revert, so its code and region version
        // come from the base version.
        ParameterDto p = this.paramCacheManager.get(baseId);
        this.workSessionService.addToWorkSession(MpElementType.PARAMETER, MpOperation.DELETE,
                p.getCode(), baseId, p.getRegionVersionId(), baseId);
        this.paramCacheManager.markParameterToDelete(baseId, session.getId());
        log.debug("marking parameter={} in profile:{} finished", pid, currentProfileCode);
    }

    /**
     * The base id is taken from the element before the edit copy is reverted.
     */
    private int revertUpdateState(int pid, String currentProfileCode, WorkSessionElement wse) {
        log.debug("reverting parameter:{} in update state", pid);
        int baseId = wse.getBaseElementId();
        revertParameterChange(pid, currentProfileCode); //revert
        log.debug("parameter in update state reverted");
        return baseId;
    }

    private void revertCreateState(int pid, String currentProfileCode) {
        log.debug("reverting parameter:{} in create state", pid);
        revertParameterChange(pid, currentProfileCode); //revert
        log.debug("parameter in create state reverted");
    }

    @Override
    public void revertParameterDelete(int pid, String currentProfileCode) {
        WorkSession session = workSessionService.getWorkSession(false);
        int sid = session.getId();
        this.workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sid);
        this.paramCacheManager.revertDelete(pid, sid);
        revertInactivationOfCategories(pid, currentProfileCode);
    }

    @Override
    public void revertParameterDelete(int pid, String currentProfileCode, int sessionId) {
        this.workSessionService.removeElementFromSession(MpElementType.PARAMETER, pid, sessionId);
        this.paramCacheManager.revertDelete(pid, sessionId);
        revertInactivationOfCategories(pid, currentProfileCode);
    }

    @Override
    public void revertTagsInactivation(String parameterCode, String currentProfileCode) {
        log.debug("reactivating tags for parameter:{}", parameterCode);
        ParameterDto headCached = perspectiveProvider.getHeadParameter(parameterCode, currentProfileCode);

        if (headCached != null) {
            ParameterDto fromBase = getFreshParameter(headCached.getId());

            if (fromBase != null) paramTagService.activate(fromBase);
        }
    }

    /**
     * Looks up the code through the cache and ignores a pid the cache no longer returns.
     */
    private void revertInactivationOfCategories(int pid, String currentProfileCode) {
        ParameterDto p = paramCacheManager.get(pid);

        if (p != null) revertTagsInactivation(p.getCode(), currentProfileCode);
    }

    @Override
    public void invalidateInMemoryIndex(ParameterDto p) {
        paramCacheManager.invalidateIndex(p);
    }

    @Override
    public void markParameterAsHead(int pid) {
        log.debug("enter markParameterAsHead, pid={}", pid);

        ParameterDto curr = paramCacheManager.get(pid);
        String code = curr.getCode();
        RegionVersionDto version = curr.getRegionVersion();
        RegionDto region = curr.getRegion();

        ParameterGroup group = paramCacheManager.getGroup(code);
        group.getHead(region, version).ifPresent(prev -> prev.setHead(false));
        curr.setHead(true);

        paramCacheManager.put(curr);
        log.debug("leave markParameterAsHead, group={}", group);
    }

    @Transactional(propagation = Propagation.NEVER)
    @Override
    public List<ParamInfoOrigin> prepareToAssignRegionVersion(List<Integer> pids, List<RegionVersionDto> versions, ProcessProgressListener progress, String currentProfileCode) {
        log.debug("enter prepareToAssignRegionVersion: \n param pids  : {}\n to versions : {}", pids, versions);

        final int all = pids.size() * versions.size();
        int cnt = 0;
        List<ParamInfoOrigin> newPids = new ArrayList<>();

        if (progress != null) progress.setHeadTotal(all);

        for (Integer pid : pids) {
            ParameterDto p1 = paramCacheManager.get(pid);
            String code = p1.getCode();

            log.debug("preparing parameter {}", p1);
            if (p1.getRegionVersion() != null)
                throw new RuntimeException("region version already set for parameter: " + p1);

            for (RegionVersionDto rv : versions) {
                if (progress != null) {
                    cnt++;
                    progress.processHeadPosition(cnt, Messages.message("parametrization.region.add_object", p1.getCode(), rv.getRegionCode() + "/" + rv.getNumber()));
                }

                // The id is reset to 0 and the head flag cleared before the copy is created as a
                // temporary parameter bound to the version's region.
                ParameterDto p2 = p1.copy();
                p2.setId(0);
                p2.setHead(false);
                p2.setRegionVersion(rv);
                p2.setRegion(rv != null ? new RegionDto(rv.getRegionId(), rv.getRegionCode()) : null);
                ParameterDto param = this.crudService.createTempParameter(p2, currentProfileCode);

                // The temporary parameter is reloaded from the database before rows are copied
                // into it.
                p2 = getFreshParameter(param.getId());
                log.debug("created temp parameter: {}", p2);

                IntegerProgressListener subListener = null;

                if (progress != null) subListener = new IntegerProgressListenerFromSub(progress, null);

                this.crudService.copyRows(p1, p2, null, subListener);
                log.debug("parameter successfully prepared: pid={}, code={}", p2.getId(), param.getName());
                newPids.add(new ParamInfoOrigin(p2.getId(), code, pid));
            }
        }

        log.debug("leave prepareToAssignRegionVersion");

        return newPids;
    }

    @Transactional
    @Override
    public List<ParameterDto> submitToAssignRegionVersion(List<ParamInfoOrigin> newpids, String currentProfileCode) {
        log.debug("enter submitToAssignRegionVersion: \n new pids : {}", newpids);

        Map<Integer, List<ParamInfoOrigin>> collect = newpids.stream().collect(Collectors.groupingBy(ParamInfoOrigin::pidOrigin));
        List<ParameterDto> newParams = new ArrayList<>();

        for (Map.Entry<Integer, List<ParamInfoOrigin>> entry : collect.entrySet()) {
            submitToAssignRegionVersionInternal(currentProfileCode, entry, newParams);
        }

        if (log.isDebugEnabled()) log.debug("leave submitToAssignRegionVersion: {}", Printer.print(newParams, "new params", 10, null));
        return newParams;
    }

    /**
     * An origin created in this session within a group is processed under that group's id, which
     * is restored in finally.
     */
    private void submitToAssignRegionVersionInternal(String currentProfileCode, Map.Entry<Integer, List<ParamInfoOrigin>> entry, List<ParameterDto> newParams) {
        final WorkSession session = workSessionService.getWorkSession(true);
        final WorkSessionElement wse = session.findElement(MpElementType.PARAMETER, entry.getKey());
        if (wse != null && wse.getOperation() == MpOperation.CREATE) {
            final Integer groupId = wse.getGroupId();
            if (groupId != null) {
                final Integer currentGroupId = SessionManager.currentGroupId();
                SessionManager.setCurrentGroupId(groupId);
                try {
                    assign(currentProfileCode, entry, newParams);
                } finally {
                    SessionManager.setCurrentGroupId(currentGroupId);
                }
                return;
            }
        }
        assign(currentProfileCode, entry, newParams);
    }

    /**
     * The origin is marked for deletion before its copies are activated.
     */
    private void assign(String currentProfileCode, Map.Entry<Integer, List<ParamInfoOrigin>> entry, List<ParameterDto> newParams) {
        markParameterToDelete(entry.getKey(), currentProfileCode);
        for (ParamInfoOrigin pi : entry.getValue()) {
            ParameterDto param = this.crudService.activateParameter(pi.pid(), pi.code());
            newParams.add(param);
        }
    }

    @Override
    public List<ParamInfo> prepareToCopyRegionVersion(List<ParameterDto> srcParams, RegionVersionDto version, ProcessProgressListener progress, String currentProfileCode) {
        log.debug("enter prepareToCopyRegionVersion, size={}, target version={}", srcParams.size(), version);

        List<ParamInfo> dstParams = new ArrayList<>();
        int progIdx = 0;

        for (ParameterDto src : srcParams) {
            log.debug("preparing parameter {}", src);

            if (progress != null) {
                progIdx++;
                progress.processHeadPosition(progIdx, Messages.message("regionVersion.clone.parameter.prepare", src.getCode()));
            }

            ParameterDto dst = src.copy();
            dst.setId(0);
            dst.setHead(false);
            dst.setRegionVersion(version);
            dst.setRegion(new RegionDto(version.getRegionId(), version.getRegionCode()));
            ParameterDto param = this.crudService.createTempParameter(dst, currentProfileCode);

            dst = getFreshParameter(param.getId());
            log.debug("created temp parameter: {}", dst);
            IntegerProgressListener matrixProgressListener = null;

            if (progress != null) matrixProgressListener = new IntegerProgressListenerFromSub(progress, null);

            this.crudService.copyRows(src, dst, null, matrixProgressListener);
            log.debug("parameter successfully prepared: pid={}, code={}", dst.getId(), param.getName());

            dstParams.add(new ParamInfo(dst.getId(), src.getCode()));
        }

        log.debug("leave prepareToCopyRegionVersion");
        return dstParams;
    }

    /**
     * Takes the source from the cache by id.
     */
    @Override
    public ParameterDto copyParameter(ParameterDto def, int srcParamId, IntegerProgressListener listener, String
            currentProfileCode) {
        ParameterDto src = paramCacheManager.get(srcParamId);

        return copyParameter(def, src, listener, currentProfileCode);
    }

    @Override
    public ParameterDto copyParameter(ParameterDto def, ParameterDto src, IntegerProgressListener listener, String currentProfileCode) {
        return makeCopy(def, src, listener, src.getCode(), currentProfileCode);
    }

    /**
     * def supplies the definition for the temporary parameter and src supplies the rows. The
     * temporary parameter is reloaded before the copy, then activated under code and cached.
     */
    private ParameterDto makeCopy(ParameterDto def, ParameterDto src, IntegerProgressListener listener, String code, String currentProfileCode) {
        ParameterDto param = this.crudService.createTempParameter(def, currentProfileCode);
        ParameterDto copy = getFreshParameter(param.getId());
        log.debug("created temp parameter: {}", copy);
        this.crudService.copyRows(src, copy, null, listener);
        copy = this.crudService.activateParameter(copy.getId(), code);
        paramCacheManager.putAndInvalidateIndex(copy);
        return copy;
    }

    @Override
    public void reload(int pid) {
        ParameterDto param = getFreshParameter(pid);
        paramCacheManager.put(param);
        invalidateInMemoryIndex(param);
    }

    @Override
    public void updateParameterIfUsesUpdatedTag(Integer tagId) {
        paramCacheManager.getAll().values().stream()
                .filter(p -> p.getCategories().stream().anyMatch(t -> tagId.equals(t.getId())))
                .map(ParameterDto::getId).collect(Collectors.toList())
                .forEach(this::reload);
    }

    @Override
    public void reloadIfNeeded(int pid) {
        Date lastUpdate = parameterRepository.getLastUpdate(pid);
        ParameterDto p = paramCacheManager.get(pid);

        if (p == null && lastUpdate != null) {
            if (log.isDebugEnabled()) log.debug("new parameter found in db, pid={}, lastupdate={}", pid, DateUtil.printTimestamp(lastUpdate));

            reload(pid);
        }

        if (p != null && lastUpdate != null && lastUpdate.getTime() > p.getLastUpdate().getTime()) {
            if (log.isDebugEnabled())
                log.debug("parameter {} have to be reloaded, pcm lastupdate={}, db lastupdate={}", pid, DateUtil.printTimestamp(p.getLastUpdate()),
                        DateUtil.printTimestamp(lastUpdate));

            reload(pid);
        }
    }

    @Override
    public void detachFromHead(int pid) {
        log.debug("enter detachFromHead, pid={}", pid);

        ParameterDto param = getFreshParameter(pid);
        paramCacheManager.remove(pid);
        paramCacheManager.put(param);
        invalidateInMemoryIndex(param);

        log.debug("leave detachFromHead, pid={}", pid);
        log.debug("cache after detach: \n{}", paramCacheManager.getGroup(param.getCode()));
    }

    public void setParamCacheManager(ParamCacheManager paramCacheManager) {
        this.paramCacheManager = paramCacheManager;
    }

    @Override
    public boolean isAnyParameterWithRegionAssign(List<Integer> parameterIds) {
        for (Integer pid : parameterIds) {
            if (paramCacheManager.get(pid).getRegion() != null) return true;
        }

        return false;
    }

    @Override
    public boolean isDictionary(List<Integer> parameterIds) {
        return parameterIds.stream().anyMatch(pid -> paramCacheManager.get(pid).isDictionary());
    }

    @Override
    public ExtractedData getParameterExtract(int pid) {
        final ParamSha1 result = this.sha1Service.getParamSha1(pid);
        final RegionDto region = paramCacheManager.get(pid).getRegion();
        return new ExtractedData(result.getCode(), result.getSha1(), region == null ? null : region.getCode());
    }

    @Override
    public boolean isDuplicate(String code) {
        WorkSession workSession = workSessionService.getWorkSession(false);

        final long parameterCounter = Objects.isNull(workSession)
                ? paramDao.countActiveByCode(code)
                : paramDao.countActiveByCodeIncludingSession(code, workSession.getId());
        return parameterCounter > 0;
    }

    @Override
    public ParameterDto cloneParameter(ParameterDto def, ParameterDto src, IntegerProgressListener listener, String currentProfileCode) {
        return makeCopy(def, src, listener, def.getCode(), currentProfileCode);
    }

    /**
     * For a master with aliases in its region version, each alias is detached with no replacement
     * and no executor, then the master is detached with the given replacement and executor, all in
     * one SessionManager group. Otherwise only curr is detached through detachRegion, which opens
     * its own group.
     */
    private void detachRegionConsideringAliases(ParameterDto curr, ParameterDto replacement, ImportParameterEntriesExecutor executor, String currentProfileCode) {
        if (curr.isMaster()) {
            final Set<Integer> aliasIds = FilterFromSessionOrHead.filter(getAliasesInMasterVersion(curr));

            if (!aliasIds.isEmpty()) {
                try {
                    SessionManager.openGroup();
                    aliasIds.forEach(aliasId -> detachRegionInternal(aliasId, null, null, null, currentProfileCode));
                    detachRegionInternal(curr.getId(), replacement, null, executor, currentProfileCode);
                } finally {
                    SessionManager.closeGroup();
                }

                return;
            }
        }

        detachRegion(curr.getId(), replacement, null, executor, currentProfileCode);
    }

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void detachRegion(int pid, ParameterDto replacement, ProcessProgressListener listener, ImportParameterEntriesExecutor
            entriesExecutor, String currentProfileCode) {
        try {
            SessionManager.openGroup();
            detachRegionInternal(pid, replacement, listener, entriesExecutor, currentProfileCode);
        } finally {
            SessionManager.closeGroup();
        }
    }

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void detachRegion(List<Integer> pids, ParameterDto replacement, ProcessProgressListener listener, ImportParameterEntriesExecutor
            entriesExecutor, String currentProfileCode) {
        try {
            SessionManager.openGroup();
            pids.forEach(it -> detachRegionInternal(it, replacement, listener, entriesExecutor, currentProfileCode));
        } finally {
            SessionManager.closeGroup();
        }
    }

    /**
     * When pid was created in this session within a group, the detach runs under that group's id
     * and the previous id is restored afterwards.
     */
    private void detachRegionInternal(int pid, ParameterDto replacement, ProcessProgressListener listener, ImportParameterEntriesExecutor entriesExecutor, String currentProfileCode) {
        WorkSession session = this.workSessionService.getWorkSession(true);
        WorkSessionElement wse = session.findElement(MpElementType.PARAMETER, pid);

        if (wse != null && wse.getOperation() == MpOperation.CREATE) {
            final Integer groupId = wse.getGroupId();
            if (groupId != null) {
                final Integer currentGroupId = SessionManager.currentGroupId();
                SessionManager.setCurrentGroupId(groupId);
                try {
                    detach(pid, replacement, listener, entriesExecutor, currentProfileCode);
                } finally {
                    SessionManager.setCurrentGroupId(currentGroupId);
                }
                return;
            }
        }

        detach(pid, replacement, listener, entriesExecutor, currentProfileCode);
    }

    /**
     * Replaces every head of the code with one parameter. Local session changes for the code are
     * reverted, each head is marked for deletion, and the replacement is created. Without a given
     * replacement, a copy of the selected parameter with its region cleared and id 0 is used. With
     * an executor the replacement's entries come from it; otherwise rows are copied from the
     * selected parameter. The selected parameter must have a region.
     */
    private void detach(int pid, ParameterDto replacement, ProcessProgressListener listener, ImportParameterEntriesExecutor entriesExecutor, String currentProfileCode) {
        log.info("starting region detach, pid={}", pid);

        ParameterDto selected = paramCacheManager.get(pid);
        log.debug("selected parameter: {}", selected);
        assertRegionIsSet(pid, selected.getRegion());

        Collection<ParameterDto> heads = getHeads(selected);
        GroupElementHelper.assertSameRegion(heads);

        List<WorkSessionElement> locals = getParametersFromSession(selected.getSessionId(), selected.getCode());

        if (listener == null) {
            listener = new LoggingProgressListener();
        }

        // The progress total is one step per head plus one for the replacement. Example: 2 heads
        // give 3, with positions 1 and 2 for deletions and 3 for the creation.
        listener.setHeadTotal(heads.size() + 1);

        // wycofujemy
        revertFromSession(locals, currentProfileCode);

        // usuwamy z katalogu, tworzymy nowy bez regionu
        int current = deleteHeads(listener, heads, currentProfileCode);
        ParameterDto p = replacement;
        if (Objects.isNull(p)) {
            p = createReplacementWithoutRegion(selected);
        }

        current++;
        listener.processHeadPosition(current, Messages.message("parametrization.region.add_object", p.getCode(), Messages.message("parametrization.region.no_region")));
        if (entriesExecutor != null) {
            p = internalImport(p, entriesExecutor, false, currentProfileCode, false);
        } else {
            p = copyParameter(p, selected, new IntegerProgressListenerFromSub(listener, null), currentProfileCode);
        }
        listener.processIsFinished(Messages.message("parametrization.region.detach_finished"));
        log.info("region detach finished, new pid={}", p.getId());
    }


    @Override
    public long countInVersion(String profileCode, String regionCode, String regionVersionNumber) {
        return sessionBinder.computeWithBoundSession(false, () -> perspectiveProvider.getParameterViewByGivenProfileCode(regionCode, regionVersionNumber, profileCode).size());
    }

    /**
     * Returns the number of heads processed; the caller continues the progress positions from that
     * number.
     */
    private int deleteHeads(ProcessProgressListener listener, Collection<ParameterDto> heads, String currentProfileCode) {
        int current = 0;
        for (ParameterDto head : heads) {
            current++;
            listener.processHeadPosition(current, Messages.message("parametrization.region.delete_object", head.getCode(), head.getRegionString()));
            markParameterToDelete(head.getId(), currentProfileCode);
        }
        return current;
    }

    private void assertRegionIsSet(int pid, RegionDto region) {
        if (Objects.isNull(region)) throw new OblevikRuntimeException("Illegal state: parameter without region passed to detach: " + pid);
    }

    /**
     * The heads are all those in the cached group for the selected code.
     */
    private Collection<ParameterDto> getHeads(ParameterDto selected) {
        ParameterGroup group = paramCacheManager.getGroup(selected.getCode());
        Collection<ParameterDto> heads = group.getHeads();
        if (log.isDebugEnabled()) log.debug("found heads: {}", Printer.print(heads, "heads"));

        return heads;
    }

    /**
     * Only an open session with a positive id is searched. Otherwise an empty list is returned, so
     * nothing is reverted.
     */
    private List<WorkSessionElement> getParametersFromSession(int sessionId, String parameterCode) {
        List<WorkSessionElement> sessionParameters = new LinkedList<>();

        if (sessionId > 0) {
            WorkSession session = this.workSessionService.get(sessionId);

            if (session != null && session.getStatus() == WorkSessionStatus.OPEN) {
                sessionParameters = session.findElements(MpElementType.PARAMETER, null, parameterCode);

                if (log.isDebugEnabled()) log.debug("already found in session: {}", Printer.print(sessionParameters, "in session"));
            }
        }
        return sessionParameters;
    }

    private void revertFromSession(List<WorkSessionElement> locals, String currentProfileCode) {
        for (WorkSessionElement wse : locals) {
            revert(wse, currentProfileCode);
        }
    }

    /**
     * Copy with the region cleared and the id reset to 0.
     */
    private ParameterDto createReplacementWithoutRegion(ParameterDto selected) {
        ParameterDto p = selected.copy();
        p.clearRegion();
        p.setId(0);
        return p;
    }


    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersions(String parameterName) {
        return paramCacheManager.getAll().values()
                .stream()
                .filter(parameterDto -> isEqualWithParameterName(parameterDto, parameterName))
                .filter(this::isNotArchive)
                .filter(this::containsRegionVersion)
                .filter(this::isInSessionOrIsHeadParameter)
                .map(ParameterDto::getRegionVersion)
                .collect(Collectors.toList());
    }

    private boolean isEqualWithParameterName(ParameterDto parameterDto, String parameterName) {
        return parameterName.equals(parameterDto.getName());
    }

    private boolean isNotArchive(ParameterDto parameterDto) {
        return !parameterDto.isArchive();
    }

    private boolean containsRegionVersion(ParameterDto parameterDto) {
        return parameterDto.getRegionVersion() != null;
    }

    /**
     * True when the current session id equals the parameter's session id, or when the parameter is
     * a head.
     */
    private boolean isInSessionOrIsHeadParameter(ParameterDto parameterDto) {
        return workSessionService.getWorkSessionId() == parameterDto.getSessionId() || parameterDto.isHead();
    }

    @Override
    @Deprecated
    public List<ParameterDto> getAlias(String parameterName) {
        return paramCacheManager.getAll().values()
                .stream()
                .filter(parameterDto -> parameterName.equals(parameterDto.getMasterName()))
                .filter(this::isNotArchive)
                .filter(this::isInSessionOrIsHeadParameter)
                .filter(this::isSlaveParameter)
                .collect(Collectors.toList());
    }

    @Override
    public List<ParameterDto> getAliasesInMasterVersion(ParameterDto masterParameterDto) {
        return paramCacheManager.getAll().values()
                .stream()
                .filter(parameterDto -> isEqualWithMasterName(parameterDto, masterParameterDto))
                .filter(parameterDto -> isRegionVersionEqual(masterParameterDto, parameterDto))
                .filter(this::isNotArchive)
                .filter(this::isInSessionOrIsHeadParameter)
                .filter(this::isSlaveParameter)
                .collect(Collectors.toList());
    }

    private boolean isEqualWithMasterName(ParameterDto parameterDto, ParameterDto masterParameterDto) {
        return masterParameterDto.getName().equals(parameterDto.getMasterName());
    }

    private boolean isSlaveParameter(ParameterDto parameterDto) {
        return parameterDto.isSlave();
    }

    @Override
    public void updateAliasesLevels(ParameterDto masterParameterDto, List<ParameterLevelHolder>
            levelCodesBeforeEdit, String currentProfileCode) {

        AliasUpdateVisitorContext aliasUpdateVisitorContext = AliasUpdateVisitorContext.of(masterParameterDto,
                levelCodesBeforeEdit);

        getAliasesInMasterVersion(masterParameterDto)
                .stream()
                .filter(alias -> isUpdateOfAnyLevelNeeded(aliasUpdateVisitorContext, alias))
                .map(alias -> beginEdit(alias, false, currentProfileCode)).forEach(copiedAlias -> updateLevels
                        (aliasUpdateVisitorContext, copiedAlias));
    }

    @Override
    public boolean updateAliases(ParameterDto masterParameterDto, List<ParameterLevelHolder> levelCodesBeforeEdit,
            String currentProfileCode) {
        AliasUpdateVisitorContext context = AliasUpdateVisitorContext.of(masterParameterDto, levelCodesBeforeEdit);
        List<ParameterDto> aliases = new ArrayList<>();
        getAliasesInMasterVersion(masterParameterDto).stream()
                .filter(alias -> isUpdateOfAnyLevelNeeded(context, alias))
                .forEach(aliases::add);
        aliases.forEach(alias -> updateLevels(context, beginEdit(alias, false, currentProfileCode)));
        return !aliases.isEmpty();
    }

    private boolean isUpdateOfAnyLevelNeeded(AliasUpdateVisitorContext aliasUpdateVisitorContext, ParameterDto alias) {
        return aliasUpdateVisitors.stream().anyMatch(visitor -> visitor.isVisitRequired(alias,
                aliasUpdateVisitorContext));
    }

    /**
     * The alias must already be an edit copy in the session, which beginEdit provides. Every
     * visitor is applied, not only those that reported a required visit. The definition is then
     * saved and the cache refreshed.
     */
    private void updateLevels(AliasUpdateVisitorContext aliasUpdateVisitorContext, ParameterDto alias) {
        log.debug("start update levels code for alias parameter: {}", alias);
        validateBeforeUpdate(alias, alias.getId());
        aliasUpdateVisitors.forEach(visitor -> visitor.visit(alias, aliasUpdateVisitorContext));
        Parameter paramJPA = this.crudService.updateParameterDefinition(alias);
        ParameterDto updatedAliasDto = this.parameterConverter.toDto(paramJPA);

        paramCacheManager.putAndInvalidateIndex(updatedAliasDto);
        log.debug("end update levels code for alias parameter: {}", alias);
    }

    /**
     * Called by Spring because the class is ApplicationContextAware.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
