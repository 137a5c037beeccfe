/*
 * Manages the lifecycle of parameters and their rows. createTempParameter stores a copy that is
 * non-head, archived and renamed with a timestamped "_temp_" prefix. activateParameter gives it
 * its final name, unarchives it and registers it in a work session, archiving any parameter
 * already holding that name there. publishParameter marks it head and demotes the previous head of
 * the same region version. Row edits (add, update cell, delete, truncate) look the parameter up in
 * ParamCacheManager, refuse head parameters, write through the matrix or JDBC DAOs, then mark the
 * parameter modified and invalidate its cached index.
 */
package pl.dormezo.mpp.mp.service;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.helper.MpHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.exception.MissingFunctionException;
import pl.dormezo.mpp.mp.api.exception.MissingLevelException;
import pl.dormezo.mpp.mp.api.exception.MissingParameterException;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterMatrixDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.common.CommonDao;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.helper.ParameterSynchronizer;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerator;
import pl.dormezo.mpp.mp.idgenerator.SequenceStyleGenerators;
import pl.dormezo.mpp.mp.idgenerator.Sequences;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.converter.TagConverter;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.helper.ParamSha1;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Service;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.DateUtil;

@Service("mpCrudService2")
public class MpCrudService2Impl implements MpCrudService2, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(MpCrudService2Impl.class);
    /**
     * Used only in internalAddRows, where each incoming row is passed through ensureLength with
     * the parameter's level count.
     */
    private final MpHelper helper = new MpHelper();
    @Autowired
    private ParameterJdbcDao parameterJdbcDao;
    @Autowired
    private ParameterRepository parameterRepository;
    @Autowired
    private ParameterEntryRepository parameterEntryRepository;
    @Autowired
    private ParameterConverter parameterConverter;
    @Autowired
    private ParameterMatrixDao parameterMatrixDao;
    /**
     * Same type as parameterConverter. createTempParameter's return value and
     * updateParameterDefinition use this field, while activateParameter and the toModel call in
     * createTempParameter use the other.
     */
    @Autowired
    private ParameterConverter paramConverter;
    @Autowired
    private ParameterSynchronizer parameterSynchronizer;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private FunctionRepository functionRepository;
    @Autowired
    private ParamCacheManager paramCacheManager;
    /**
     * Same type as parameterMatrixDao. Cell updates, row deletes, truncation and entry lookup go
     * through this field, while copyRows counts rows through the other.
     */
    @Autowired
    private ParameterMatrixDao matrixDao;
    @Autowired
    private CommonDao commonDao;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private RegionVersionDao regionVersionDao;
    @Autowired
    private WorkSessionBinder sessionBinder;
    @Autowired
    private DomainProfileService profileService;
    @Autowired
    private TagService tagService;
    @Autowired
    private ParamSha1Service sha1Service;

    private final TagConverter tagConverter = new TagConverter();

    /**
     * Source of ids for new parameter entries, fetched once in the constructor for the
     * PARAMETER_ENTRY sequence.
     */
    private final SequenceStyleGenerator paramEntrySequenceStyleGenerator;
    /**
     * Set by Spring through setApplicationContext and used to fetch RegionService at call time,
     * not through a field.
     */
    private ApplicationContext applicationContext;


    @Autowired
    public MpCrudService2Impl(SequenceStyleGenerators sequenceStyleGenerators) {
        this.paramEntrySequenceStyleGenerator = sequenceStyleGenerators.get(Sequences.PARAMETER_ENTRY);
    }

    @Override
    @Transactional
    public ParameterDto createTempParameter(ParameterDto param, String currentProfileCode) {
        // Shortcut that neither syncs the region version nor adds the profile's default tag.
        return createTempParameter(param, false, currentProfileCode, false);
    }

    @Override
    @Transactional
    public ParameterDto createTempParameter(ParameterDto param, boolean syncRegion, String currentProfileCode,
                                            boolean setDefaultTags) {
        // The converted entity is forced to non-head and archived. Its name becomes
        // "_temp_<timestamp>_<code>", so a code RATE gives "_temp_<yyyyMMdd.HHmmss.SSS>_RATE" and
        // does not take the final code until activation.
        Parameter paramJPA = parameterConverter.toModel(param);
        paramJPA.setHead(false);
        paramJPA.setArchive(true);
        paramJPA.setName(createTempCode(param.getCode()));
        paramJPA.touch();

        // Region syncing may set the region version from existing parameters with the same code.
        // It runs before the save so the saved row already carries it.
        if (syncRegion) {
            setPreviousRegionVersion(param.getCode(), paramJPA, currentProfileCode);
        }

        // The default tag is added only when the profile code is non-blank, the profile exists, it
        // has a non-blank default tag, and it has automatic tagging of new parameters switched on.
        if (setDefaultTags && StringUtils.isNotBlank(currentProfileCode)) {
            DomainProfileDto domainProfileDto = profileService.findByCode(currentProfileCode);
            if (domainProfileDto != null && StringUtils.isNotBlank(domainProfileDto.getDefaultTag()) && domainProfileDto.isAddTagAutomaticallyToNewParameters()) {
                addDefaultTag(paramJPA, domainProfileDto);
            }
        }

        // The saved entity, not the incoming DTO, is converted back, so the returned DTO has the
        // temp name and flags set above.
        parameterRepository.save(paramJPA);

        // return parameter object
        return paramConverter.toDto(paramJPA);
    }

    private void setPreviousRegionVersion(String newParamCode, Parameter paramJPA, String currentProfileCode) {
        // The lookups need a bound session, so they run through the binder with false as its first
        // argument.
        sessionBinder.executeWithBoundSession(false,
                () -> setPreviousRegionVersionWithBoundedSession(newParamCode, paramJPA, currentProfileCode));
    }

    private void setPreviousRegionVersionWithBoundedSession(String newParamCode, Parameter paramJPA,
                                                            String currentProfileCode) {
        // first check, if there is any older head parameter with the new parameter's name
        ParameterDto existingParameter = perspectiveProvider.getParameter(newParamCode, currentProfileCode);
        // If a parameter with this code is visible in the current perspective, its region version
        // is copied. A null region version leaves the new parameter in no region.
        if (existingParameter != null) {
            // yes, there is, set region version basing on said parameter
            RegionVersionDto rv = existingParameter.getRegionVersion();

            // if region version is null, this parameter will be placed in no region
            paramJPA.setRegionVersion(rv == null ? null : getRegionVersionById(rv));
        }

        // search for any parameter in any region
        existingParameter = perspectiveProvider.getParameterInAnyRegion(newParamCode, true, currentProfileCode);

        // if there is any parameter in some region
        if (existingParameter != null && currentProfileCode != null) {

            // get the same region in the current domain profile
            RegionVersionDto version = applicationContext.getBean(RegionService.class).
                    findVersionForCurrentProfileBy(existingParameter.getRegion().getCode(), currentProfileCode);

            // set the region version found for the current profile
            paramJPA.setRegionVersion(getRegionVersionById(version));
        }
    }

    private RegionVersion getRegionVersionById(RegionVersionDto rv) {
        // Turns the DTO into the managed entity by id. An unknown id throws IllegalStateException
        // with an empty message.
        return regionVersionDao.findById(rv.getId()).orElseThrow(() -> new IllegalStateException(""));
    }

    /**
     * Adds the domain profile's default tag to the parameter, if such a tag exists.
     *
     * @param parameter        that default tag should be added to
     * @param domainProfileDto domain profile dto
     */
    private void addDefaultTag(Parameter parameter, DomainProfileDto domainProfileDto) {

        // An unknown default tag name is silently ignored, and the parameter keeps its current
        // tags.
        Optional<TagDto> tagDto = tagService.get(domainProfileDto.getDefaultTag());
        tagDto.ifPresent(defaultTagDto -> addDefaultTagToFunction(parameter, defaultTagDto));
    }

    private void addDefaultTagToFunction(Parameter parameter, TagDto defaultTagDto) {
        log.debug("adding default tag: {} to parameter: {}", defaultTagDto.getName(), parameter.getName());
        // The tag is added directly to the entity's own category set, so it is saved together with
        // the parameter. Whether a duplicate is skipped depends on Tag equality.
        Set<Tag> categories = parameter.getCategories();
        categories.add(tagConverter.toSimpleModel(defaultTagDto));
    }

    @Override
    public void importEntries(ParameterDto param, List<ParameterEntry> entries) {
        for (ParameterEntry entry : entries) {
            entry.setId(paramEntrySequenceStyleGenerator.next());
        }
        parameterJdbcDao.writeEntries(param, entries);
    }

    @Override
    @Transactional
    public ParameterDto activateParameter(WorkSession workSession, int parameterId, String finalCode) {
        log.debug("activateParameter pid={}, code={}", parameterId, finalCode);

        // Throws MissingParameterException when the id is unknown.
        Parameter parameter = loadParameter(parameterId);
        parameter.setWorkSessionId(workSession.getId());
        log.debug("worksession id={}", workSession.getId());

        // Looks for the parameter currently visible under finalCode for the same region version
        // number within this work session.
        ParameterDto currentParDto = paramCacheManager.get(finalCode, parameter.getRegionVersionNumber(), workSession.getId());

        if (currentParDto != null) {
            //deactivate current parameter
            parameterRepository.findById(currentParDto.getId()).ifPresent(this::activateFoundParameter);
        }

        // Unarchives the parameter and gives it its final name. touch receives the SHA-1 computed
        // for this parameter id.
        parameter.setArchive(false);
        parameter.setName(finalCode);// remove temp_ prefix
        ParamSha1 paramSha1 = sha1Service.getParamSha1(parameterId);
        parameter.touch(paramSha1.getSha1());

        ParameterGroup parameterGroup = paramCacheManager.getGroup(parameter.getName());
        // Id of the current head for this name and region version, or null when there is none. It
        // is passed as the last argument when the parameter is added to the work session.
        Integer id = parameterGroup.getHead(parameter.getRegionVersion()).map(ParameterDto::getId).orElse(null);

        workSessionService.addParameterIntoWorkSession(workSession, parameter.getId(), parameter.getName(),
                parameter.getRegionVersionId(), id);

        return parameterConverter.toDto(parameter);
    }

    private void activateFoundParameter(Parameter currentParameter) {
        log.debug("deactivating current session parameter: {}", currentParameter);
        currentParameter.setArchive(true);
        currentParameter.setName(createArchCode(currentParameter.getName()));
        currentParameter.touch();
        // Flushes at once, so the archived name and flags are written before the activated
        // parameter is renamed to the same code later in this transaction.
        commonDao.flush();
    }

    @Override
    @Transactional
    public ParameterDto activateParameter(int pid, String finalCode) {
        // Uses the work session returned by getWorkSession(true).
        return activateParameter(workSessionService.getWorkSession(true), pid, finalCode);
    }

    @Override
    @Transactional
    public int deleteParameter(int pid) {
        log.debug("enter deleteParameter, pid={}", pid);

        Parameter p = loadParameter(pid);
        // Head parameters cannot be deleted. A non-head one is archived, not removed, and its id
        // is returned.
        assertNotHead(p);
        p.archive();

        log.debug("leave deleteParameter");
        return pid;
    }

    @Override
    @Transactional
    public int deleteFunction(int fid) {
        log.debug("enter deleteFunction, fid={}", fid);

        // findOne yields null for an unknown id, which is turned into MissingFunctionException.
        Function f = functionRepository.findOne(fid);
        if (f == null) {
            throw new MissingFunctionException(fid);
        }
        assertNotHead(f);
        f.archive();

        log.debug("leave deleteFunction");
        return fid;
    }

    @Override
    @Transactional
    public int detachParameterFromHead(int pid) {
        log.debug("enter detachParameterFromHead, pid={}", pid);

        Parameter p = loadParameter(pid);
        // Only a head parameter may be detached. It loses head status but is not archived.
        assertHead(p);
        p.setHead(false);
        p.touch();

        log.debug("leave detachParameterFromHead, pid={}", pid);
        return pid;
    }

    @Override
    @Transactional
    public int detachFunctionFromHead(int fid) {
        log.debug("enter detachFunctionFromHead, fid={}", fid);

        Function f = functionRepository.findOne(fid);
        if (f == null) {
            throw new MissingFunctionException(fid);
        }
        assertHead(f);
        f.setHead(false);
        f.touch();

        log.debug("leave detachFunctionFromHead, fid={}", fid);
        return fid;
    }

    private String createTempCode(String originalCode, String timeStr) {
        // Timestamp first, then the code. For example, code RATE becomes "_temp_<timestamp>_RATE".
        return String.format("_temp_%s_%s", timeStr, originalCode);
    }

    private String createTempCode(String originalCode) {
        String timeStr = dateToString(new Date());
        return createTempCode(originalCode, timeStr);
    }

    private String createArchCode(String originalCode, String timeStr) {
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    private String createArchCode(String originalCode) {
        String timeStr = dateToString(new Date());
        return createArchCode(originalCode, timeStr);
    }

    private String dateToString(Date date) {
        // The pattern has millisecond precision, so names generated in different milliseconds for
        // the same code differ.
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    private void assertNotHead(ParameterDto param) {
        assertNotHead(param.isHead(), param.getId());
    }

    private void assertNotHead(Parameter param) {
        assertNotHead(param.isHead(), param.getId());
    }

    /**
     * Throws HyperonException with the parameter id when head is true. Every row edit and
     * definition update goes through one of these overloads.
     */
    private void assertNotHead(boolean head, int pid) {
        if (head) {
            String msg = String.format("head parameter can not be modified, pid=%d", pid);
            throw new HyperonException(msg);
        }
    }

    private void assertNotHead(Function f) {
        if (f.isHead()) {
            String msg = String.format("head function can not be modified, fid=%d", f.getId());
            throw new HyperonException(msg);
        }
    }

    private void assertHead(Parameter param) {
        if (!param.isHead()) {
            throw new HyperonException("expected head parameter but found nonhead: " + param);
        }
    }

    private void assertHead(Function f) {
        if (!f.isHead()) {
            throw new HyperonException("expected head function but found nonhead: " + f);
        }
    }

    @Override
    public void copyRows(ParameterDto srcParam, ParameterDto destParam,
                         ParameterEntryTransformer transformer, IntegerProgressListener copyProgressListener) {
        // Counts the source rows with an empty filter to size the progress notifier. The JDBC copy
        // then reports progress against that total.
        int totalRows = parameterMatrixDao.count(srcParam.getId(), new MatrixFilter(), true);
        IntegerProgressListener.ProgressNotifier progressNotifier =
                new IntegerProgressListener.ProgressNotifier(copyProgressListener, totalRows);
        parameterJdbcDao.copyRows(srcParam, destParam, transformer, progressNotifier);
    }

    @Override
    @Transactional
    public Parameter updateParameterDefinition(ParameterDto param) {
        log.debug("enter updateParameterDefinition, param={}", param);

        Parameter curr = loadParameter(param.getId());
        assertNotHead(curr);

        Parameter next = paramConverter.toModel(param);
        // The DTO is converted to a separate entity and given to the synchronizer together with
        // the loaded one. The loaded entity, curr, is the one touched and returned.
        parameterSynchronizer.sync(curr, next);

        sha1Service.getParamSha1(curr.getId());

        curr.touch();
        return curr;
    }

    private Parameter loadParameter(int pid) {
        return parameterRepository.findById(pid)
                .orElseThrow(() -> new MissingParameterException(pid));
    }

    @Override
    @Transactional
    @LogExecutionTime
    public void publishParameter(int pid) {
        log.debug("enter publishParameter, pid={}", pid);
        // An unknown id is not an error here. It only logs a warning and leaves everything
        // unchanged.
        parameterRepository.findById(pid).ifPresentOrElse(this::publishParameterAndChangeHeadStatusOfPreviousOne,
                () -> log.warn("there is no parameter with id:{} to publish", pid));
    }

    private void publishParameterAndChangeHeadStatusOfPreviousOne(Parameter param) {

        if (log.isDebugEnabled()) {
            log.debug("session parameter: {}", print(param));
        }

        publishParameter(param);
    }

    private void publishParameter(Parameter parameter) {
        log.debug("publishing parameter:{}", parameter.getId());
        RegionVersion version = parameter.getRegionVersion();
        log.debug("using version: {}", version);
        // The previous head for this name and region version is found through the cache and
        // demoted before this parameter becomes head.
        paramCacheManager.getGroup(parameter.getName()).getHead(version)
                .ifPresent(this::changeHeadStatusOnPreviousParameter);

        parameter.setHead(true);
        ParamSha1 paramSha1 = sha1Service.getParamSha1(parameter.getId());
        // The SHA-1 is computed for this parameter's id and passed to touch after head is set.
        parameter.touch(paramSha1.getSha1());
    }

    private void changeHeadStatusOnPreviousParameter(ParameterDto param) {
        log.debug("found prev head in cache: {}", param);
        parameterRepository.findById(param.getId()).ifPresent(this::changeHeadStatusInPreviousParam);
    }

    private void changeHeadStatusInPreviousParam(Parameter par) {
        if (log.isDebugEnabled()) {
            log.debug("found head parameter: {}", print(par));
        }
        disableHeadParam(par);
    }

    private void disableHeadParam(Parameter param) {
        param.setHead(false);
        param.touch();
        // The flush writes the demotion before the new head flag is set in the same transaction.
        commonDao.flush();
    }

    /**
     * Builds a debug string such as "Parameter#12[RATE, lastupdate=<time>, sid=3, nullable,
     * head]". Flags are appended only when they apply, and "nocache" appears when the parameter is
     * not cacheable.
     */
    private String print(Parameter p) {
        StringBuilder sb = new StringBuilder();
        sb.append("Parameter#").append(p.getId());
        sb.append('[').append(p.getName());
        sb.append(", lastupdate=").append(DateUtil.printTimestamp(p.getLastUpdate()));
        sb.append(", sid=").append(p.getWorkSessionId());
        if (p.isNullable()) {
            sb.append(", nullable");
        }
        if (p.isDictionary()) {
            sb.append(", dictionary");
        }
        if (!p.isCacheable()) {
            sb.append(", nocache");
        }
        if (p.isArchive()) {
            sb.append(", archive");
        }
        if (p.isHead()) {
            sb.append(", head");
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public void updateCell(int pid, int paramEntryId, Integer levelNo, String levelCode, String value) {
        log.debug("enter updateCell, pid/peid={}/{}, level={}/{}, value={}",
                pid, paramEntryId, levelCode, levelNo, value);
        // The cell edit runs inside a session bound by the binder with false as its first
        // argument.
        sessionBinder
                .executeWithBoundSession(false, () -> internalUpdateCell(pid, paramEntryId, levelNo, levelCode, value));
    }

    @Override
    public ParameterEntry findEntry(int pid, int paramEntryId) {
        return matrixDao.findAndCheckEntry(pid, paramEntryId);
    }

    private void internalUpdateCell(int pid, int paramEntryId, Integer levelNumber, String levelCode, String value) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);

        Integer levelNo = levelNumber;
        // An explicit level number wins. Otherwise the level is found by code, and if neither
        // gives a number, MissingLevelException is thrown.
        if (levelNo == null) {
            levelNo = param.findLevelNo(levelCode);
        }
        if (levelNo == null) {
            throw new MissingLevelException(pid, levelCode);
        }

        matrixDao.updateCell(pid, paramEntryId, levelNo, value, param);
        // The cached index is invalidated after the write, so later reads do not use stale rows.
        paramCacheManager.invalidateIndex(param);
    }

    @Override
    @Transactional
    public int addRow(ParameterEntryDto entity) {
        // The entity's id is the parameter id, not a row id.
        int pid = entity.getId();
        if (log.isDebugEnabled()) {
            log.debug("enter addRow, pid={}, values={}", pid, Arrays.toString(entity.getRow()));
        }
        return internalAddRow(entity);
    }

    @Override
    @Transactional
    public void addRows(int paramId, List<String[]> rows) {
        // Uses the work session returned by getWorkSession(false).
        addRows(workSessionService.getWorkSession(false), paramId, rows);
    }

    @Override
    @Transactional
    public void addRows(WorkSession workSession, int paramId, List<String[]> rows) {
        log.debug("enter addRows, pid={}", paramId);
        sessionBinder.executeWithBoundSession(workSession, () -> internalAddRows(paramId, rows));
    }

    @Override
    @Transactional
    public void addRowsWithBoundSession(int pid, List<String[]> rows) {
        log.debug("enter addRowsWithBoundSession, pid={}, count={}", pid, rows.size());
        // Does not bind a session itself and expects the caller to have bound one already.
        internalAddRows(pid, rows);
    }

    @Override
    @Transactional
    public void truncateRows(int paramId) {
        truncateRows(workSessionService.getWorkSession(false), paramId);
    }

    @Override
    @Transactional
    public void truncateRows(WorkSession workSession, int paramId) {
        log.debug("enter truncateRows, pid={}", paramId);
        sessionBinder.executeWithBoundSession(workSession, () -> internalTruncateRows(paramId));
    }

    private void internalTruncateRows(int paramId) {
        ParameterDto param = paramCacheManager.get(paramId);
        assertNotHead(param);
        // Truncates, marks the parameter modified, then invalidates its cached index, in the same
        // order as the other row edits.
        matrixDao.truncate(paramId);
        touch(paramId);
        paramCacheManager.invalidateIndex(param);
    }

    private int internalAddRow(ParameterEntryDto entity) {
        List<String[]> rows = new LinkedList<>();
        rows.add(entity.getLevels());
        List<ParameterEntry> entries = internalAddRows(entity.getId(), rows);
        // Returns the id of the single new entry, which importEntries assigned from the sequence.
        return entries.get(0).getId();
    }

    private List<ParameterEntry> internalAddRows(int pid, List<String[]> rows) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);

        int levelCount = param.getLevelCount();
        List<ParameterEntry> entries = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            // Each row is adjusted to the parameter's level count before it becomes an entry.
            String[] cells = helper.ensureLength(row, levelCount);
            entries.add(new ParameterEntry(cells));
        }

        // importEntries assigns the ids, so the returned entries already carry their new ids.
        importEntries(param, entries);

        touch(pid);
        paramCacheManager.invalidateIndex(param);
        return entries;
    }

    @Override
    @Transactional
    public void deleteRow(int pid, int paramEntryId) {
        log.debug("deleteRow addRow, pid/peid={}/{}", pid, paramEntryId);
        internalDeleteRow(pid, paramEntryId);
    }

    @Override
    public void deleteRows(int pid, List<Integer> paramEntryIds) {
        // Unlike deleteRow, this method carries no @Transactional annotation.
        log.debug("deleteRow addRow, pid/peids={}/{}", pid, paramEntryIds);
        internalDeleteRows(pid, paramEntryIds);
    }

    @Override
    public Optional<Function> findFunctionByNameCaseInsensitive(String name, RegionVersion regionVersion) {
        return functionRepository.findNameCaseInsensitive(name, regionVersion);
    }

    private void internalDeleteRow(int pid, int paramEntryId) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);
        matrixDao.deleteRow(pid, paramEntryId);
        touch(pid);
        paramCacheManager.invalidateIndex(param);
    }

    private void internalDeleteRows(int pid, List<Integer> paramEntryIds) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);
        // Deletes by entry id through the repository. The parameter id is used only for the head
        // check, touch and cache invalidation.
        parameterEntryRepository.delete(paramEntryIds);
        touch(pid);
        paramCacheManager.invalidateIndex(param);
    }

    private void touch(int pid) {
        // The DAO reports whether a row was updated. A false result only skips the debug log and
        // raises no error.
        boolean updated = parameterJdbcDao.markParameterAsModified(pid);
        if (updated) {
            log.debug("lastupdate touched for pid: {}", pid);
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Called by Spring because the class implements ApplicationContextAware.
        // setPreviousRegionVersionWithBoundedSession depends on it being set.
        this.applicationContext = applicationContext;
    }

}
