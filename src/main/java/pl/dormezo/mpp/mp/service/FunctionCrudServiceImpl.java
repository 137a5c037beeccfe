/*
 * Creates, updates and publishes functions within a work session. createOrUpdateFunction finds the
 * session element for the DTO's type, code and region version. When there is none, or it is a
 * DELETE, it builds a new non-head session function, optionally tags it, persists it and registers
 * a CREATE or UPDATE session entry. Otherwise it syncs the DTO into the existing session function.
 * publishFunction moves the head flag from the cached previous head to the given function.
 * WorkSessionService is fetched from the application context in setUp, so it stays null until that
 * runs.
 */
package pl.dormezo.mpp.mp.service;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionType;

import javax.annotation.PostConstruct;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.dao.common.CommonDao;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.service.converter.FunctionConverter;
import pl.dormezo.mpp.mp.service.converter.TagConverter;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
@RequiredArgsConstructor
@Slf4j
public class FunctionCrudServiceImpl implements FunctionCrudService, ApplicationContextAware {

    private ApplicationContext applicationContext;
    /**
     * Not final, so the Lombok-generated constructor does not take it. It is filled only in setUp.
     */
    private WorkSessionService workSessionService;

    private final FunctionCacheManager functionCacheManager;
    private final FunctionRepository functionRepository;
    private final CommonDao commonDao;
    private final FunctionConverter functionConverter;
    private final DomainProfileService profileService;
    private final TagService tagService;
    /**
     * Created directly rather than injected, and shared by every call to addDefaultTagToFunction.
     */
    private final TagConverter tagConverter = new TagConverter();

    /**
     * Looks up the work session service from the application context instead of injecting it.
     */
    @PostConstruct
    public void setUp() {
        workSessionService = applicationContext.getBean(WorkSessionService.class);
    }

    @Transactional
    @Override
    public void publishFunction(int fid) {
        log.debug("enter publishFunction, fid={}", fid);
        Function next = functionRepository.findOne(fid);
        log.debug("sess function: {}", next);
        // A function that is already head cannot be published again.
        if (next.isHead()) {
            throw new OblevikRuntimeException("Trying to publish function which already has HEAD flag...");
        }
        // The old head is cleared before the new one is flagged. Both changes happen in the same
        // transaction, so the name and region version never end up with the head flag set on two
        // functions.
        findPreviousHeadFunctionAndDetachIt(next);
        next.setHead(true);
        next.touch();
    }

    private void findPreviousHeadFunctionAndDetachIt(Function next) {
        RegionVersion version = next.getRegionVersion();
        log.debug("using version: {}", version);
        // The previous head is taken from the function cache by name and region version. When the
        // cache has none, nothing is detached.
        functionCacheManager.getGroup(next.getName()).getHead(version).ifPresent(this::RemoveHeadStatusFromPreviousFunction);
    }

    private void RemoveHeadStatusFromPreviousFunction(FunctionDto fun) {
        log.debug("found prev head in cache: {}", fun);
        // The cached DTO only supplies the id. The entity is reloaded, and the null check skips
        // the update when no row is found.
        Function prev = functionRepository.findOne(fun.getId());
        log.debug("head function: {}", prev);
        if (prev != null) {
            prev.setHead(false);
            prev.touch();
        }
    }

    @Override
    @Transactional
    public FunctionDto createOrUpdateFunction(FunctionDto dto, String currentProfileCode, boolean setDefaultTags) {
        log.debug("enter createOrUpdateFunction, f={}", dto);
        final String code = dto.getCode();
        WorkSession session = workSessionService.getWorkSession(true);
        log.debug("found session: {}", session);
        WorkSessionElement element = session.findElement(dto.getMpElementType(), code, dto.getRegionVersionId());
        log.debug("found session element: {}", element);
        Function f;
        // An element marked DELETE is treated like a missing one, so a fresh session function is
        // created instead of editing the deleted entry.
        if (element == null || element.getOperation() == MpOperation.DELETE) {
            f = createSessionFunction(dto, code, session, currentProfileCode, setDefaultTags);
        } else {
            f = updateSessionFunction(dto, element);
        }
        // Pending changes are flushed through commonDao before the entity is converted, so the
        // returned DTO reflects persisted state, including a generated id.
        commonDao.flush();
        log.debug("leave createOrUpdateFunction: {}", f);
        return functionConverter.toDto(f);
    }

    private MpElementType getType(String type) {
        // Only a FLOW type maps to the FLOW element type. Any other type value is recorded as
        // FUNCTION.
        return FunctionType.FLOW.isEqualTo(type) ? MpElementType.FLOW : MpElementType.FUNCTION;
    }

    private Function updateSessionFunction(FunctionDto dto, WorkSessionElement element) {
        log.debug("updating session function...");
        Function f = functionRepository.findOne(element.getElementId());
        log.debug("loaded session function: {}", f);
        // The loaded entity is changed in place and is not persisted again here.
        // createOrUpdateFunction's flush follows.
        functionConverter.sync(f, dto);
        log.debug("function modified to: {}", f);
        return f;
    }

    private Function createSessionFunction(FunctionDto dto, String code, WorkSession session, String currentProfileCode, boolean setDefaultTags) {
        log.debug("creating session function...");
        Function function = functionConverter.toModel(dto);
        // A new function belongs to the session and starts as non-head. Only publishFunction later
        // sets head.
        function.setWorkSessionId(session.getId());
        function.setHead(false);

        // add default tag if possible:
        if (setDefaultTags && StringUtils.isNotBlank(currentProfileCode)) {
            DomainProfileDto domainProfileDto = profileService.findByCode(currentProfileCode);
            if (domainProfileDto != null && StringUtils.isNotBlank(domainProfileDto.getDefaultTag())) {
                addDefaultTag(function, domainProfileDto);
            }
        }

        // Persisting comes first because the session entry needs the function's id.
        functionRepository.persist(function);
        checkIsInHeadAndCreateEntryInSession(dto, code, function);
        return function;
    }

    private void addDefaultTag(Function function, DomainProfileDto domainProfileDto) {
        Optional<TagDto> tagDto = tagService.get(domainProfileDto.getDefaultTag());
        tagDto.ifPresent(defaultTagDto -> addDefaultTagToFunction(function, defaultTagDto));
    }

    private void addDefaultTagToFunction(Function function, TagDto defaultTagDto) {
        log.debug("adding default tag: {} to function: {}", defaultTagDto.getName(), function.getName());
        Set<Tag> categories = function.getCategories();
        categories.add(tagConverter.toSimpleModel(defaultTagDto));
    }

    private void checkIsInHeadAndCreateEntryInSession(FunctionDto dto, String code, Function f) {
        // Here the head is looked up by region code, version number and profile code.
        // publishFunction instead looks it up by the entity's region version.
        Integer headFunctionId = functionCacheManager.getGroup(code)
                .getHead(dto.getRegionCode(), dto.getRegionVersionNumber(), dto.getProfileCode())
                .map(FunctionDto::getId)
                .orElse(null);
        boolean existsInHead = headFunctionId != null;
        log.debug("function exists in head: {}", existsInHead);

        creatEntryInSession(code, f, headFunctionId, existsInHead);
    }

    private void creatEntryInSession(String code, Function f, Integer headFunctionId, boolean existsInHead) {
        // If a head exists, the entry is UPDATE and carries the head's id. Otherwise it is CREATE
        // with a null head id.
        final MpOperation operation = existsInHead ? MpOperation.UPDATE : MpOperation.CREATE;
        workSessionService.addToWorkSession(getType(f.getType()), operation, code, f.getId(), f.getRegionVersionId(), headFunctionId);
    }

    @Override
    public boolean isDuplicate(String newCode, Integer workSessionId) {
        // With a null session id, only active functions are counted. Otherwise functions in that
        // session are counted too. Any count above zero means the code is taken, so a single match
        // returns true.
        final long functionCounter = Objects.isNull(workSessionId)
                ? functionRepository.countActiveByCode(newCode)
                : functionRepository.countActiveByCodeIncludingSession(newCode, workSessionId);
        return functionCounter > 0;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
