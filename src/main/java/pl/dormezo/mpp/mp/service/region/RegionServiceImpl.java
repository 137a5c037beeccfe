/*
 * Manages regions, their versions, each user's choice of version and the schedules that decide
 * which version is system active. Writes go through the region, version and schedule DAOs. Most of
 * them then reload the schedule provider and invalidate the system and user region version caches
 * for the profile, and some also update the VersionCacheManager entries. Those three caches are
 * passed in through the setup methods, so they must be set before any method that writes. Removal
 * works in steps: it builds statistics for each version, picks a process handler and hands control
 * to a RegionVersionRemovingController. The controller then stops with a reason, asks for a
 * decision or removes at once, and elements are removed through removeVersionBy(stats, ...) or
 * removeRegionVersionsWithElements. FunctionManager, ParameterManager, DomainElementService,
 * MppFacade and RegionVersionService are fetched from the application context each time they are
 * needed.
 */
package pl.dormezo.mpp.mp.service.region;

import static pl.dormezo.mpp.utils.Messages.message;
import static io.oblevik.runtime.engine.util.Printer.print;

import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.version.system.SystemVersionCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.dao.region.RegionVersionScheduleDao;
import pl.dormezo.mpp.dao.region.UserRegionVersionsResult;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.domain.region.UserRegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionCacheDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.configuration.ConfigArea;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.mp.service.converter.DomainProfileConverter;
import pl.dormezo.mpp.mp.service.converter.RegionConverter;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;
import pl.dormezo.mpp.mp.service.converter.RegionVersionScheduleConverter;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.util.NullProcessProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * The Class RegionServiceImpl.
 */
@Service
public class RegionServiceImpl implements RegionService, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(RegionServiceImpl.class);
    /**
     * Number of minutes subtracted from a new schedule's validFrom to get its editableTo when the
     * config value is missing, blank or not a number.
     */
    private static final int DEFAULT_EDITABLE_TO_TIMEOUT = 10;//minutes
    /**
     * SLF4J pattern with one placeholder, filled with the profile code that failed the write
     * check.
     */
    private static final String NO_PRIVILEGES_TO_WRITE_TO_PROFILE = "No grants to write to profile: {}";
    private static final String REGION_IMPORT_NO_PRIVILEGES_KEY = "region.import.no_privileges";
    /**
     * Prefix for the not-found messages; the version id is appended directly after it.
     */
    private static final String REGION_VERSION_NOT_FOUND_FOR_ID = "Region version not found for id: ";

    @Autowired
    private RegionDao regionDAO;
    @Autowired
    private RegionVersionDao regionVerDAO;
    @Autowired
    private RegionVersionScheduleDao regionScheduleDAO;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private ConfigParamsService configService;
    /**
     * Reads and writes the per-user version choices that override the system active version of a
     * region.
     */
    @Autowired
    private UserVersionDaoFacade userVersionDaoFacade;
    /**
     * Holds VersionData entries keyed by version id, plus per-user views; it is updated when
     * versions are created, deactivated or overwritten, and when user choices are reloaded.
     */
    @Autowired
    private VersionCacheManager versionCacheManager;
    @Autowired
    private DomainProfileService domainProfileService;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private AccessByProfileService accessService;
    /**
     * Runs the given lambda with a work session bound; used around element removal and the
     * region-usage check.
     */
    @Autowired
    private WorkSessionBinder sessionBinder;

    //setup by setters, not by Spring!
    private SystemVersionCache systemVersionCache;
    /**
     * Null until setup(MpScheduleProvider) is called; reloaded after nearly every change to
     * versions or schedules so that it sees the new state.
     */
    private MpScheduleProvider scheduleProvider;
    /**
     * Null until setup(UserRegionVersionCache) is called; invalidated per profile after region or
     * version changes, and per user after that user's choice changes.
     */
    private UserRegionVersionCache userRegionVersionCache;

    // beans are looked up from the context on demand
    private ApplicationContext applicationContext;

    /**
     * Used only when copying a region version, to turn its temporary parameters into real ones.
     */
    @Autowired
    private MpCrudService2 crudService;


    //Converters
    private final RegionConverter regionConverter = new RegionConverter();

    /**
     * Converts between RegionVersion entities and DTOs; the instance is created with the service,
     * not injected.
     */
    private final RegionVersionConverter regVerConverter = new RegionVersionConverter();

    private final RegionVersionScheduleConverter regionScheduleConverter = new RegionVersionScheduleConverter();

    private final DomainProfileConverter profileConverter = new DomainProfileConverter();

    /**
     * Each setup overload stores one collaborator; Java picks the overload by the argument's type.
     */
    @Override
    public void setup(SystemVersionCache systemVersionCache) {
        this.systemVersionCache = systemVersionCache;
    }

    @Override
    public void setup(UserRegionVersionCache userRegionVersionCache) {
        this.userRegionVersionCache = userRegionVersionCache;
    }

    @Override
    public void setup(MpScheduleProvider scheduleProvider) {
        this.scheduleProvider = scheduleProvider;
    }

    /**
     * Gets all regions.
     *
     * @param profile the profile
     * @return the all regions
     */
    @Override
    @Transactional(readOnly = true)
    public List<RegionDto> getAllRegions(String profile, final String currentProfileCode) {
        // A null profile falls back to currentProfileCode, so getAllRegions(null, "P1") returns
        // the same list as getAllRegionsForCurrentProfile("P1").
        return regionConverter.toDto(regionDAO.findAllRegions(profile == null ? currentProfileCode : profile));
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserRegionVersionsDto> getUserRegionVersions(String userLogin, String profileCode) {
        // Groups the DAO rows by region code and builds one DTO per region; groupingBy uses a
        // HashMap, so the order of regions is not fixed, while the rows inside each region keep
        // the DAO order.
        return regionVerDAO.findUserVersions(userLogin, profileCode).stream()
                .collect(Collectors.groupingBy(UserRegionVersionsResult::getRegionCode)).entrySet().stream()
                .map(entry -> new UserRegionVersionsDto(entry.getKey(), mapVersions(entry.getValue())))
                .toList();
    }

    /**
     * Turns each row into a UserVersionDto holding the user version number, the active flag, the
     * description and the version number.
     */
    private List<UserVersionDto> mapVersions(List<UserRegionVersionsResult> value) {
        return value.stream()
                .map(result -> new UserVersionDto(result.getUserVersionNumber(), result.isVersionActive(), result.getVersionDescription(), result.getVersionNumber()))
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionDto> getAllRegionsForCurrentProfile(final String currentProfileCode) {
        return regionConverter.toDto(regionDAO.findAllRegions(currentProfileCode));
    }

    /**
     * Remove region by.
     *
     * @param id the id
     */
    @Override
    @Transactional
    public void removeRegionBy(Integer id, final String currentProfileCode) {
        // Soft delete: the region is archived and saved, its versions are archived by region id,
        // and then the schedules and caches are refreshed. An unknown id throws before anything is
        // written.
        log.debug("removeRegionBy: removing region with id: {}", id);
        Region region = regionDAO.findById(id).orElseThrow
                (() -> new IllegalStateException("Region with id" + id + "not found for removal"));
        region.archive();
        regionDAO.save(region);
        regionVerDAO.setArchive(id);
        // Runs after the archive writes so that the schedule provider and caches rebuild without
        // the archived region.
        scheduleProvider.reload();
        systemVersionCache.invalidate(currentProfileCode);
        userRegionVersionCache.invalidateForProfile(currentProfileCode);
    }

    /**
     * Save.
     *
     * @param bean the bean
     */
    @Override
    @Transactional
    public void save(RegionDto bean, final String currentProfileCode) {
        // A null id means a new region. New regions get the current profile and a first version
        // numbered "1". Every save then invalidates the caches, rebuilds the version cache and
        // reloads the schedules.
        log.info("save: saving region: {}", bean.getCode());
        boolean newRegion = bean.getId() == null;
        log.debug("is new region:{}", newRegion);
        Region regionToSave = regionConverter.toModel(bean);

        if (newRegion) {
            // The profile is a stub that carries only the code; it is not loaded from the
            // database.
            DomainProfile profile = getCurrentProfile(currentProfileCode);
            regionToSave.setProfile(profile);
        }

        Region saved = regionDAO.save(regionToSave);
        if (newRegion) {
            // Runs after the region is saved, because the new version and its cache entry need the
            // saved region's id and profile.
            createFirstVersion(saved, "1");
        }
        systemVersionCache.invalidate(currentProfileCode);
        userRegionVersionCache.invalidateForProfile(currentProfileCode);
        // Rebuilds the whole version cache through the RegionVersionService bean, so the new
        // region's first version is included.
        reloadVersionCache();
        scheduleProvider.reload();
    }

    /**
     * Builds a new DomainProfile that holds only the code, used as a reference when a new region
     * is saved.
     */
    private DomainProfile getCurrentProfile(final String currentProfileCode) {
        DomainProfile profile = new DomainProfile();
        profile.setCode(currentProfileCode);
        return profile;
    }

    /**
     * Helper method for creating first version of single region.
     *
     * @param savedRegion the saved region
     * @param number      the number
     */
    private void createFirstVersion(Region savedRegion, String number) {
        // The first version is active, numbered as given and described by the "common.draft"
        // message. After saving it is registered in the version cache; createVersionData reads the
        // region's profile code, so the region must already have a profile.
        RegionVersion version = new RegionVersion();
        version.setNumber(number);
        version.setRegion(savedRegion);
        version.setActive(true);
        version.setDescription(message("common.draft"));
        RegionVersion saved = regionVerDAO.save(version);
        versionCacheManager.put(createVersionData(saved));
    }

    /**
     * Gets region versions.
     *
     * @param regionId the region id
     * @return the region version
     */
    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersion(Integer regionId) {
        // Versions are sorted by id, highest first.
        return regVerConverter.toDto(regionVerDAO.find(regionId, Sort.by(Direction.DESC, "id")));
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersions(Set<Integer> regionsIds) {
        return regVerConverter.toDto(regionVerDAO.findAllByRegionIds(regionsIds));
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersion(Integer regionId, Sort.Direction direction) {
        return regVerConverter.toDto(regionVerDAO.find(regionId, Sort.by(direction, "id")));
    }

    /**
     * Remove region version by.
     *
     * @param id the id
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void removeVersionBy(Integer id, final String currentProfileCode, RegionVersionRemovingController ctrl) {
        // Propagation.NEVER makes Spring throw if a transaction is already open. The version is
        // loaded eagerly and checked first: an active or scheduled version is refused, the reason
        // goes to the controller and the method returns without touching any cache.
        log.debug("removeVersionBy: removing region version with id: {}, controller {}", id, ctrl);
        RegionVersionDto regionVersionDto = getRegionVersionDto(id);

        if (checkVersionBeforeRemove(ctrl, regionVersionDto)) return;

        // A single-element list reuses the shared removal path; the handler factory creates a
        // RemoveVersionProcessHandler.
        removeVersions(regionVersionDto.getRegionId(), Collections.singletonList(regionVersionDto), ctrl,
                this::createRemoveVersionHandler, currentProfileCode);

        systemVersionCache.invalidate(currentProfileCode);
        userRegionVersionCache.invalidateForProfile(currentProfileCode);
        scheduleProvider.reload();
    }

    /**
     * Loads the version eagerly and converts it; an unknown id throws
     * OblevikIllegalStateException.
     */
    private RegionVersionDto getRegionVersionDto(Integer id) {
        Optional<RegionVersion> version = regionVerDAO.findByIdEager(id);
        return regVerConverter.toDto(version.orElseThrow(() -> new OblevikIllegalStateException(REGION_VERSION_NOT_FOUND_FOR_ID + id)));
    }

    /**
     * Returns true when removal must stop. The active flag is checked before the schedule. A null
     * ctrl is replaced by a new ForcedVersionRemovingController, and the reason is recorded there.
     */
    private boolean checkVersionBeforeRemove(RegionVersionRemovingController ctrl, RegionVersionDto regionVersionDto) {
        RegionVersionRemovingController controller = getVersionRemovingController(ctrl);

        if (regionVersionDto.isActive()) {
            controller.interruptionReason(message("regionVersion.remove.active"));
            return true;
        }

        // isNotScheduled is false when the version has at least one schedule, so a scheduled
        // version cannot be removed.
        if (!isNotScheduled(regionVersionDto.getId())) {
            controller.interruptionReason(message("regionVersion.remove.schedule.error"));
            return true;
        }
        return false;
    }

    /**
     * Passed as the handler factory, so removeVersions builds a single-version handler from the
     * configuration.
     */
    private RemoveVersionProcessHandler createRemoveVersionHandler(RemoveVersionConfiguration removeVersionConfiguration) {
        return new RemoveVersionProcessHandler(this, versionCacheManager, removeVersionConfiguration);
    }


    /**
     * Remove region with it's versions.
     *
     * @param regionId the region id to remove
     */

    @Override
    @Transactional
    public void removeRegionWithAttachedElements(int regionId, String currentProfileCode, RegionVersionRemovingController ctrl) {
        // All versions of the region are taken in ascending id order. No active or schedule check
        // is made here, unlike single-version removal. The handler factory creates a
        // RemoveRegionProcessHandler.
        log.debug("removeRegionWithVersions: try to delete found region and all its versions. Region id: {}, controller {}", regionId, ctrl);
        List<RegionVersionDto> regionVersionList = getRegionVersion(regionId, Direction.ASC);
        removeVersions(regionId, regionVersionList, ctrl, this::createRemoveRegionHandler, currentProfileCode);

        scheduleProvider.reload();
        systemVersionCache.invalidate(currentProfileCode);
        userRegionVersionCache.invalidateForProfile(currentProfileCode);
    }

    /**
     * Runs in a fixed order: resolve the controller, build statistics for each version, build the
     * handler and attach it to the controller. The handler is attached before the remove process
     * runs, so it is in place when the controller is asked to remove or decide.
     */
    private void removeVersions(int regionId, List<RegionVersionDto> regionVersionList,
                                RegionVersionRemovingController ctrl, Function<RemoveVersionConfiguration, ProcessHandler> function, String profileCode) {

        RegionVersionRemovingController controller = getVersionRemovingController(ctrl);
        List<RegionVersionStatistics> regionVersionStatisticsList = createVersionStatisticList(regionVersionList);
        ProcessHandler handler = createProcessHandler(regionId, function, controller, regionVersionStatisticsList, profileCode);
        controller.setProcessHandler(handler);

        handleRemoveProcess(regionVersionList, controller, regionVersionStatisticsList, profileCode);
    }

    /**
     * Packs the region id, profile code, statistics and controller into one
     * RemoveVersionConfiguration and passes it to the chosen factory.
     */
    private ProcessHandler createProcessHandler(int regionId, Function<RemoveVersionConfiguration, ProcessHandler> function,
                                                RegionVersionRemovingController controller, List<RegionVersionStatistics> regionVersionStatisticsList,
                                                String currentProfileCode) {
        RemoveVersionConfiguration configuration = new RemoveVersionConfiguration(regionId, currentProfileCode,
                regionVersionStatisticsList, controller);
        return function.apply(configuration);
    }

    private void handleRemoveProcess(List<RegionVersionDto> regionVersionList, RegionVersionRemovingController controller,
                                     List<RegionVersionStatistics> regionVersionStatisticsList, String profileCode) {
        // Versions that hold elements go through the work-session checks. Versions with no
        // elements are removed by the controller at once.
        if (containsAttachedElements(regionVersionStatisticsList)) {
            processElementsForVersions(regionVersionList, controller, regionVersionStatisticsList);
        } else {
            removeWhenNoAttachedElements(profileCode, controller);
        }
    }

    private void removeWhenNoAttachedElements(String profileCode, RegionVersionRemovingController controller) {
        // Removal goes straight to the controller, which uses the handler attached in
        // removeVersions.
        controller.processRemove();
    }

    private boolean containsAttachedElements(List<RegionVersionStatistics> regionVersionStatisticsList) {
        // True when at least one version holds elements; an empty list gives false, so the
        // controller removes at once.
        return regionVersionStatisticsList.stream().anyMatch(RegionVersionStatistics::hasElements);
    }

    private void processElementsForVersions(List<RegionVersionDto> regionVersionList, RegionVersionRemovingController controller,
                                            List<RegionVersionStatistics> regionVersionStatisticsList) {
        // An open work session of the current user stops the removal, whatever the other
        // statistics say.
        if (workSessionService.getWorkSession(false) != null) {
            controller.interruptionReason(message("regionVersion.remove.sessionActive"));
        } else {
            handleSessionStatus(regionVersionList, controller, regionVersionStatisticsList);
        }
    }

    private void handleSessionStatus(List<RegionVersionDto> regionVersionList, RegionVersionRemovingController controller,
                                     List<RegionVersionStatistics> regionVersionStatisticsList) {
        // Users who have open sessions with elements in any of the versions stop the removal and
        // are named in the message. Otherwise the controller decides, given only the versions that
        // hold elements.
        List<String> userWithSessions = getUsersWithSessions(regionVersionList);
        if (CollectionUtils.isNotEmpty(userWithSessions)) {
            controller.interruptionReason(message("regionVersion.remove.otherSessionActive", userWithSessions));
        } else {
            controller.makeDecision(getStatisticWithElements(regionVersionStatisticsList));
        }
    }

    private RegionVersionRemovingController getVersionRemovingController(RegionVersionRemovingController ctrl) {
        // A null controller becomes a new ForcedVersionRemovingController, so the removal methods
        // accept null.
        return ctrl == null ? new ForcedVersionRemovingController() : ctrl;
    }

    private RemoveRegionProcessHandler createRemoveRegionHandler(RemoveVersionConfiguration removeVersionConfiguration) {
        return new RemoveRegionProcessHandler(this, versionCacheManager, removeVersionConfiguration);
    }

    /**
     * Does nothing when the current user has no work session. Otherwise it publishes that session
     * through the MppFacade bean with a message and a FakeProcessProgressListener.
     */
    private void publishWorkSession(final String profileCode, final String message) {
        WorkSession workSession = workSessionService.getWorkSession(false);
        if (workSession != null) {
            applicationContext.getBean(MppFacade.class).publishWorkSession(profileCode, workSession.getId(), message, null, new FakeProcessProgressListener());
        }
    }

    private RegionVersion getRegionVersionById(Integer id) {
        return regionVerDAO.findById(id).orElseThrow(
                () -> new OblevikIllegalStateException(REGION_VERSION_NOT_FOUND_FOR_ID + id));
    }

    /**
     * Uses the DAO's eager lookup and throws OblevikIllegalStateException with the id when the
     * version is missing.
     */
    private RegionVersion getRegionVersionByIdEager(Integer id) {
        return regionVerDAO.findByIdEager(id).orElseThrow(
                () -> new OblevikIllegalStateException((REGION_VERSION_NOT_FOUND_FOR_ID + id)));
    }

    private List<RegionVersionStatistics> createVersionStatisticList(List<RegionVersionDto> regionVersionList) {
        // Builds one statistics object per DTO, in list order. Each one loads the version and
        // region and makes three counts, so the cost grows with the number of versions.
        return regionVersionList.stream().map(RegionVersionDto::getId).map(this::createVersionStatistic).collect(Collectors.toList());
    }

    private RegionVersionStatistics createVersionStatistic(int regionVersionId) {
        // The region is looked up by version id; its profile and code give the scope for the
        // parameter and function counts.
        RegionVersion version = getRegionVersionByIdEager(regionVersionId);
        Region region = regionDAO.findByVersion(regionVersionId);

        return new RegionVersionStatistics(region, version,
                countObjectsInVersion(regionVersionId), getParamsNumber(version, region), getFunctionsNumber(version, region));
    }

    private long getFunctionsNumber(RegionVersion version, Region region) {
        // Counts only FunctionType.standardFunctions() in this profile, region code and version
        // number.
        return applicationContext.getBean(FunctionManager.class).
                countInVersion(region.getProfile().getCode(), region.getCode(), version.getNumber(), FunctionType.standardFunctions());
    }

    private long getParamsNumber(RegionVersion version, Region region) {
        return applicationContext.getBean(ParameterManager.class).
                countInVersion(region.getProfile().getCode(), region.getCode(), version.getNumber());
    }

    private List<String> getUsersWithSessions(List<RegionVersionDto> regionVersionList) {
        // The user lists of all versions are joined without removing duplicates, so a user with
        // sessions in two versions appears twice in the message.
        List<String> userWithSessionsList = new ArrayList<>();
        for (RegionVersionDto regionVersionDto : regionVersionList) {
            List<String> userWithSessions = workSessionService.getOpenSessionWithElementsInVersion(regionVersionDto.getId());
            if (CollectionUtils.isNotEmpty(userWithSessions)) {
                userWithSessionsList.addAll(userWithSessions);
            }
        }
        return userWithSessionsList;
    }

    private List<RegionVersionStatistics> getStatisticWithElements(List<RegionVersionStatistics> regionVersionStatisticsList) {
        // Keeps only the versions that hold elements; these are the versions the controller
        // decides on.
        return regionVersionStatisticsList.stream().filter(RegionVersionStatistics::hasElements).collect(Collectors.toList());
    }

    /**
     * REQUIRES_NEW runs this in its own transaction and suspends any caller transaction. Elements
     * are removed first when there are any, then the work session is published, then the version
     * is archived rather than deleted, and finally the caches are refreshed.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void removeVersionBy(final RegionVersionStatistics stats, final RegionVersionRemovingController controller, final String currentProfileCode) {
        RegionVersion version = stats.getVersion();

        if (stats.hasElements()) {
            log.info("removing elements in version:{}", version);
            // Element removal runs with a work session bound; processRemoveRegionElements opens a
            // second bound session for parameters and functions.
            sessionBinder.executeWithBoundSession(false, () -> processRemoveRegionElements(stats, controller, version, currentProfileCode));
        }

        // The message names the version as "region/number"; it is published before the version is
        // archived.
        publishWorkSession(currentProfileCode, message("publish.session.after.version.delete",
                stats.getRegion().getCode() + "/" + stats.getVersion().getNumber(), currentProfileCode));

        version.setArchive(true);
        regionVerDAO.save(version);

        systemVersionCache.invalidate(currentProfileCode);
        userRegionVersionCache.invalidateForProfile(currentProfileCode);
        scheduleProvider.reload();
    }


    /**
     * Works through the versions one by one: removes the elements of each version that has any,
     * then archives it. A single work-session publish follows, using the region code of the first
     * entry, so an empty list throws IndexOutOfBoundsException there.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void removeRegionVersionsWithElements(final List<RegionVersionStatistics> regionVersionStatistics, final RegionVersionRemovingController controller, final String currentProfileCode) {

        for (RegionVersionStatistics regionVersionStatistic : regionVersionStatistics) {
            RegionVersion version = regionVersionStatistic.getVersion();

            if (regionVersionStatistic.hasElements()) {
                log.info("removing elements in version:{}", version);
                sessionBinder.executeWithBoundSession(false, () -> processRemoveRegionElements(regionVersionStatistic, controller, version, currentProfileCode));
            }

            version.setArchive(true);
            regionVerDAO.save(version);
        }

        publishWorkSession(currentProfileCode, message("publish.session.after.region.delete",
                regionVersionStatistics.get(0).getRegion().getCode(), currentProfileCode));
    }


    /**
     * The head total is the statistics total. Positions start at 1 and carry across the three
     * phases. Example: 2 domain roots and 3 parameters give domain positions 1–2, parameter
     * positions 3–5, and functions start at 6.
     */
    private void processRemoveRegionElements(RegionVersionStatistics regionVersionStatistics, RegionVersionRemovingController controller, RegionVersion version, String currentProfileCode) {
        ProcessProgressListener listener = controller.getProgressListener();
        listener.setHeadTotal((int) regionVersionStatistics.getTotal());

        // Domain elements are removed before the inner bound session is opened; parameters and
        // functions are removed inside it.
        int current = removeDomainElements(regionVersionStatistics, version, currentProfileCode, listener);

        sessionBinder.executeWithBoundSession(true, () ->
                removeRegionElementsWithBoundedSession(regionVersionStatistics, version, currentProfileCode, listener, current));

    }

    private int removeDomainElements(RegionVersionStatistics regionVersionStatistics, RegionVersion version, String currentProfileCode, final ProcessProgressListener listener) {
        // With no domain elements the counter stays at 1, so parameters then start at position 1.
        return regionVersionStatistics.hasDomainElements() ? removeDomainElements(version, listener, 1, currentProfileCode) : 1;
    }

    /**
     * current is taken from removeParameters before functions are removed, so positions keep
     * rising. The finish message is sent whether or not anything was removed.
     */
    private void removeRegionElementsWithBoundedSession(RegionVersionStatistics regionVersionStatistics, RegionVersion version, String currentProfileCode, ProcessProgressListener listener, int current) {
        String regionCode = regionVersionStatistics.getRegionCode();

        if (regionVersionStatistics.hasParameters()) {
            current = removeParameters(version, regionCode, listener, current, currentProfileCode);
        }

        if (regionVersionStatistics.hasFunctions()) {
            removeFunctions(version, regionCode, listener, current, currentProfileCode);
        }
        listener.processIsFinished(message("regionVersion.remove.finish"));
    }


    @Override
    @Transactional
    public void removeAttachedSchedules(int regionId) {
        log.info("removing schedules");
        // Deletes the region's schedules one at a time, as returned by getScheduleByRegion.
        for (RegionVersionSchedule regionVersionSchedule : regionScheduleDAO.getScheduleByRegion(regionId)) {
            regionScheduleDAO.delete(regionVersionSchedule);
        }
    }


    /**
     * Removes only the root elements found in the version, each through
     * DomainElementService.remove. Each gets one progress position, and the next free position is
     * returned.
     */
    private int removeDomainElements(RegionVersion version, ProcessProgressListener listener, int current, String currentProfileCode) {
        log.info("removing domain elements");
        DomainElementService domainElementService = applicationContext.getBean(DomainElementService.class);
        for (DomainElementBasicDto data : domainElementService.findRootElementInVersion(version)) {
            listener.processHeadPosition(current++, data.getCode());
            domainElementService.remove(data, currentProfileCode);
        }
        return current;
    }

    private int removeParameters(final RegionVersion version, final String regionCode, final ProcessProgressListener listener,
                                 int current, String currentProfileCode) {
        log.info("removing parameters");

        // Parameters come from the perspective view for this region code, version number and
        // profile. They are marked for deletion, not removed here, and the ParameterManager bean
        // is looked up once per parameter.
        for (final ParameterDto param : perspectiveProvider.getParameterViewByGivenProfileCode(regionCode, version.getNumber(), currentProfileCode))
        {
            listener.processHeadPosition(current++, param.getCode());
            applicationContext.getBean(ParameterManager.class).markParameterToDelete(param.getId(), currentProfileCode);
        }
        return current;
    }


    private void removeFunctions(RegionVersion version, String regionCode, ProcessProgressListener listener, int current, String   currentProfileCode) {

        log.info("removing functions");

        // Functions are marked for deletion, not removed, each with one progress position; the
        // counter is not returned because this is the last phase.
        for (FunctionDto fun : perspectiveProvider.getFunctionViewByGivenProfileCode(regionCode, version.getNumber(), currentProfileCode))
        {
            listener.processHeadPosition(current++, fun.getCode());
            applicationContext.getBean(FunctionManager.class).markFunctionToDelete(fun.getId());
        }

    }

    /**
     * Gets all regions element in my view.
     *
     * @return the all regions my view
     */
    @Override
    public List<RegionMyViewDto> getAllRegionsMyView(final String currentProfileCode) {
        // Uses the current user's login, so the result differs per user for the same profile.
        return regionDAO.findAllRegionsMyView(LoginHelper.getCurrentUserName(), currentProfileCode);
    }

    @Override
    public Set<Integer> getUserRegionVersionsIdForCurrentUser(final String profileCode) {
        // Reduces the current user's rows to the set of switched version ids, so duplicates are
        // merged.
        List<RegionVersionCacheDto> allRegionVersionsId = regionDAO.findAllRegionVersionsId(LoginHelper.getCurrentUserName(), profileCode);
        return getActiveVersionsId(allRegionVersionsId);
    }

    private Set<Integer> getActiveVersionsId(List<RegionVersionCacheDto> allRegionVersionsId) {
        return allRegionVersionsId.stream().map(RegionVersionCacheDto::getSwitchedVersion).collect(Collectors.toSet());
    }

    /**
     * Gets all regions my view by.
     *
     * @param profileCode the profile code
     * @return the all regions my view by
     */
    @Override
    public List<RegionMyViewDto> getAllRegionsMyViewBy(final String profileCode)
    {
        // Does the same as getAllRegionsMyView; only the parameter name differs.
        return regionDAO.findAllRegionsMyView(LoginHelper.getCurrentUserName(), profileCode);
    }


    /**
     * Select version.
     *
     * @param bean the bean
     */
    @Override
    @Transactional
    public void selectVersion(final RegionVersionDto bean)
    {
        // Loads the user's existing records for the region, then removes them or updates one of
        // them depending on the selection, and finally invalidates the user's region version
        // cache.
        final String userName = LoginHelper.getCurrentUserName();
        log.info("selectVersion: selecting region {} version to: {} for user: {}", bean.getRegionCode(), bean.getNumber(), userName);
        final List<UserRegionVersion> activeUserVersion = userVersionDaoFacade.findUserVersion(LoginHelper.getCurrentUserName(), bean.getRegionId());
        if (!activeUserVersion.isEmpty())
        {
            // Two or more records for one region are all deleted, but activeUserVersion still
            // holds them for the checks below.
            cleanIfTooManyActiveByUser(activeUserVersion);
            // Compares against the first record only. Picking an active version other than the
            // recorded one deletes the record, so the user falls back to the system version.
            if (selectedIsActiveAndEqualsWithExisting(bean, activeUserVersion))
            {
                userVersionDaoFacade.deleteAll(activeUserVersion);
            }
        }
        Integer id = bean.getId();
        RegionVersion version = getRegionVersionById(id);
        // The timestamp is set on the entity the DAO returned inside this transaction; no explicit
        // save follows.
        version.setLastUpdate(new Date());

        // Selecting an inactive version stores it as the user's choice. A single existing record
        // is reused instead of adding another one.
        if (selectedIsNotActive(bean))
        {
            // Example: if cleanIfTooManyActiveByUser removed two stale records, the size is 2 and
            // a new record is created. If exactly one record exists, it is pointed at the new
            // version.
            UserRegionVersion newVersion = activeUserVersion.size() != 1 ? new UserRegionVersion() : activeUserVersion.get(0);
            newVersion.setUserName(LoginHelper.getCurrentUserName());
            newVersion.setRegionVersion(version);
            userVersionDaoFacade.save(newVersion);
        }

        // Only this user's cached region versions are dropped; other users keep theirs.
        userRegionVersionCache.invalidateForUser(userName);
    }

    /**
     * Submit to copy region version.
     *
     * @param task the task
     */
    @Override
    @Transactional
    public void submitToCopyRegionVersion(final CloneRegionVersionTask task, ProcessProgressListener listener, String currentProfileCode)
    {
        log.debug("enter submitToCopyRegionVersion, task={}", task);

        // A null listener is replaced by NullProcessProgressListener, so the progress calls below
        // need no null checks.
        if (listener == null)
            listener = new NullProcessProgressListener();

        final RegionVersionDto src = task.getSourceVersion();
        final RegionVersionDto dst = task.getTargetVersion();
        // Head positions start after the temporary parameters. Example: 3 temporary parameters
        // give position 4 for objects, 5 for functions and 6 for parameters.
        int progIdx = task.getTemporaryParameters().size();
        progIdx++;
        listener.processHeadPosition(progIdx, message("regionVersion.clone.objects"));
        log.debug("submit phase :: copying domain objects...");
        // Domain objects are copied first, with the same listener, before the functions are read
        // from the source view.
        applicationContext.getBean(DomainElementService.class).copyObjectsToNewVersion(src, dst, listener, currentProfileCode);
        log.debug("submit phase :: copying functions...");
        List<FunctionDto> functions = perspectiveProvider.getFunctionView(src.getRegionCode(), src.getNumber(), false, currentProfileCode);
        if (log.isDebugEnabled())
        {
            log.debug("found functions: {}", print(functions, "functions"));
        }
        progIdx++;
        listener.processHeadPosition(progIdx,message("regionVersion.clone.functions"));
        // Each function copied counts as one subheading step, numbered from 1.
        listener.setSubheadingTotal(functions.size());
        int current = 1;

        for (final FunctionDto f : functions)
        {
            listener.processSubheading(current++, f.getCode());
            applicationContext.getBean(FunctionManager.class).copyToRegionVersion(f, dst, false, currentProfileCode);
        }

        progIdx++;
        listener.processHeadPosition(progIdx, message("regionVersion.clone.parameters"));
        // The subheading total is the target parameter count before the temporary parameters below
        // are added.
        listener.setSubheadingTotal(task.getTargetParameters().size());
        log.debug("submit phase :: submitting temporary params...");
        current = 1;

        for (final ParamInfo p : task.getTemporaryParameters())
        {
            // Each temporary parameter is activated by pid and code, and the returned DTO is added
            // to the task's target parameters.
            final ParameterDto dto = crudService.activateParameter(p.getPid(), p.getCode());
            listener.processSubheading(current++, dto.getCode());
            task.addTargetParameter(dto);
        }
        log.debug("submit phase :: unarchive target version");
        Integer id = dst.getId();
        // The target version is unarchived and timestamped; an unknown id throws
        // IllegalStateException, and the task then gets the converted target.
        RegionVersion target = regionVerDAO.findById(id).map(this::unarchive)
                .orElseThrow(() -> new IllegalStateException(REGION_VERSION_NOT_FOUND_FOR_ID + id));
        task.setTargetVersion(regVerConverter.toDto(target));
        log.debug("leave submitToCopyRegionVersion");
    }

    /**
     * Changes the entity in place and returns it, so it can be used inside Optional.map.
     */
    private RegionVersion unarchive(RegionVersion regionVersion) {
        regionVersion.setArchive(false);
        regionVersion.setLastUpdate(new Date());
        return regionVersion;
    }

    /**
     * Gets user versions
     *
     * @return the user active versions
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<RegionVersionDto> getUserActiveVersions(final String currentProfileCode) {

        // Converts each entity from getUserActiveVersionEntities; the order follows that method's
        // HashSet.
        return getUserActiveVersionEntities(currentProfileCode)
                .stream()
                .map(regionVersion -> regVerConverter.toDto(regionVersion))
                .collect(Collectors.toList());
    }

    /**
     * Gets user versions
     *
     * @return the user active versions
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<RegionVersion> getUserActiveVersionEntities(String currentProfileCode)
    {
        // Starts with the user's non-archived choices. Regions with no choice get their system
        // active version; if the user has no choices at all, every active version of the profile
        // is used. The HashSet gives no fixed order.
        Set<RegionVersion> result = new HashSet<>(userVersionDaoFacade.findNotArchivedVersions(LoginHelper.getCurrentUserName(), currentProfileCode));
        List<Region> selectedRegions = new ArrayList<>();

        for (RegionVersion regionVersion : result) {
            selectedRegions.add(regionVersion.getRegion());
        }


        if (result.isEmpty())
        {
            result.addAll(regionVerDAO.findActive(currentProfileCode));
        } else
        {
            // Adds system active versions only for regions the user has not chosen, so each chosen
            // region keeps the user's version.
            result.addAll(regionVerDAO.findActiveAndRegionNotIn(selectedRegions, currentProfileCode));
        }

        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersion> getAllVersions(String profileCode) {
        // Returns all non-archived versions of the profile, active or not.
        return regionVerDAO.findByRegionProfileCodeAndArchiveFalse(profileCode);
    }

    /**
     * Reload user view cache.
     *
     * @param user the user
     */
    @Override
    @Transactional
    public void reloadUserViewCache(String user)
    {

        log.debug("reloading user view cache for: {}", user);
        List<UserVersionData> userVersions = userVersionDaoFacade.getUserVersions(user);
        // The user's old view is cleared before the fresh entries are added, so entries that no
        // longer exist do not stay.
        versionCacheManager.clearUserView(user);
        versionCacheManager.putAllUserVersions(userVersions);
        log.debug("user view reloaded");
    }

    /**
     * Reload user view cache by region version
     *
     * @param regionVersionId the region version id
     */
    @Override
    @Transactional
    public void reloadUsersViewCacheByRegionVersion(Integer regionVersionId) {
        log.debug("reloading users view cache for region version id: {}", regionVersionId);
        // Clears the view of every user who has this version, then adds all entries; a user listed
        // more than once is cleared more than once.
        List<UserVersionData> userVersions = userVersionDaoFacade.getUserVersions(regionVersionId);
        userVersions.forEach(userVersionData -> versionCacheManager.clearUserView(userVersionData.getUser()));
        versionCacheManager.putAllUserVersions(userVersions);
        log.debug("users view reloaded");
    }

    /**
     * Reload version cache.
     *
     */
    @Override
    public void reloadVersionCache() {
        // Rebuilding is left to the RegionVersionService bean, looked up at call time.
        applicationContext.getBean(RegionVersionService.class).reloadVersionCache();
    }

    @Override
    public boolean isNotActiveVersion(int regionVersionId) {
        // True when no user has a record for this version.
        return userVersionDaoFacade.countByRegionVersion(regionVersionId) == 0;
    }

    /**
     * Clean user versions if there are more than one region version
     *
     * @param activeUserVersion the active user version
     */
    private void cleanIfTooManyActiveByUser(final List<UserRegionVersion> activeUserVersion) {

        // With more than one record, all of them are deleted; a single record is kept.
        if (activeUserVersion.size() > 1) {
            log.info("cleanIfTooManyActiveByUser: cleaning user region versions for user {}", activeUserVersion.get(0).getUserName());
            userVersionDaoFacade.deleteAll(activeUserVersion);
        }
    }

    /**
     * Check if version is not active
     *
     * @param bean the region version
     * @return <code>true</code> if not active, <code>false</code> if active
     */
    private boolean selectedIsNotActive(final RegionVersionDto bean)
    {
        return !bean.isActive();
    }

    /**
     * Check if selected version is active and differs from the existing one.
     *
     * @param bean              the region version
     * @param activeUserVersion the active user version
     * @return <code>true</code> if versions differ and the selected one is active, <code>false</code> otherwise
     */
    private boolean selectedIsActiveAndEqualsWithExisting(final RegionVersionDto bean, final List<UserRegionVersion> activeUserVersion) {
        // Only the first record is compared, so the caller must pass a non-empty list. Example: a
        // record for version 7 and an active selection with id 9 give true; selecting 7 gives
        // false.
        return !activeUserVersion.get(0).getRegionVersion().getId().equals(bean.getId())
                && bean.isActive();
    }

    /**
     * Gets the region schedule.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionScheduleDto> getRegionSchedule(int regionId) {
        // Converts the region's schedules with toDtoWithDate; resetWithActiveControl picks from
        // this list.
        return regionScheduleConverter.toDtoWithDate(regionScheduleDAO.getScheduleByRegion(regionId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionListWithoutOne(Integer regionId, Integer versionToOmmit) {
        // Returns all versions of the region except the one with id versionToOmmit.
        return regVerConverter.toDto(regionVerDAO.findByRegionIdWithoutOne(regionId, versionToOmmit));
    }

    /**
     * Save schedule.
     *
     * @param schedule the schedule
     */
    @Override
    @Transactional
    public void saveSchedule(RegionVersionScheduleDto schedule) {
        // Looks the version up by the id in the DTO, so no RegionIdentifier is needed.
        saveSchedule(schedule, null, true);
    }

    @Override
    @Transactional
    public void saveSchedule(RegionVersionScheduleDto schedule, RegionIdentifier regionIdentifier, boolean findScheduleById) {
        log.info("saveSchedule: saving schedule of region version with id {}", schedule.getRegionVersionId());

        RegionVersion version;
        // With findScheduleById false, the version is found by profile code, region code and the
        // schedule's number, and its id is copied into the schedule.
        if (findScheduleById) {
            version = getRegionVersionById(schedule.getRegionVersionId());
        } else {
            version = regionVerDAO.findBy(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode(), schedule.getNumber());
            schedule.setRegionVersionId(version.getId());
        }
        // Write access to the version's profile is checked after the lookup and before anything is
        // saved. Without access a OblevikRuntimeException is thrown.
        String profileCode = version.getRegion().getProfile().getCode();
        verifyProfileWriteAccess(profileCode);
        // editableTo is only computed for a schedule without an id, that is, a new one.
        updateEditableTo(schedule);

        regionScheduleDAO.save(regionScheduleConverter.toModel(schedule));

        // A saved schedule that is due within a minute makes its version system active at once.
        if (version.getRegion() != null) {
            resetWithActiveControl(version.getRegion().getId());
        }
        scheduleProvider.reload();
    }

    /**
     * editableTo is validFrom minus the configured minutes. Example: validFrom 12:00 with config
     * "15" gives 11:45; a missing, blank or non-numeric value gives 10 minutes, so 11:50.
     */
    private void updateEditableTo(RegionVersionScheduleDto schedule) {
        if (schedule.getId() != null) {
            return;
        }
        ConfigParamsDto paramValue = configService.findByAreaAndParamCode(ConfigArea.MPP, "regionScheduleEditableTimeout");
        Calendar cal = Calendar.getInstance();
        cal.setTime(schedule.getValidFrom());
        int minutes = getMinutes(paramValue);
        cal.add(Calendar.MINUTE, -minutes);
        schedule.setEditableTo(cal.getTime());
    }

    /**
     * A negative configured value parses without error and puts editableTo after validFrom.
     */
    private int getMinutes(ConfigParamsDto paramValue) {
        if (paramValue == null || StringUtils.isEmpty(paramValue.getParamValue())) {
            return DEFAULT_EDITABLE_TO_TIMEOUT;
        }
        try {
            return Integer.parseInt(paramValue.getParamValue());
        } catch (NumberFormatException e) {
            log.error("Schedule param read - default timeout 10 min is used", e);
            return DEFAULT_EDITABLE_TO_TIMEOUT;
        }
    }


    /**
     * Delete schedule.
     *
     * @param id       the schedule id
     * @param regionId the region id
     */
    @Override
    @Transactional
    public void deleteSchedule(Integer id, int regionId) {
        // After deleting, the active-version check runs again on the remaining schedules; if none
        // is due, the active version is left as it is.
        log.info("deleteSchedule: deleting schedule with id {}", id);
        regionScheduleDAO.deleteById(id);

        resetSystemVersion(regionId);
        scheduleProvider.reload();
    }

    @Override
    @Transactional
    public void resetSystemVersion(String profileCode, String regionCode) {
        // When getByCode gives null, nothing happens.
        Optional.ofNullable(getByCode(regionCode, profileCode))
                .ifPresent(regionDto -> resetSystemVersion(regionDto.getId()));
    }

    @Override
    @Transactional
    public void setActiveVersion(String profileCode, String regionCode) {
        // Acts only when the region has no system active version; an unknown region also counts as
        // having none, so setSystemActiveVersion then throws.
        if (!hasActiveVersion(profileCode, regionCode)) {
            setSystemActiveVersion(profileCode, regionCode);
        }
    }

    /**
     * The version with the earliest createdDate becomes system active. An unknown region or a
     * region with no versions is logged and throws OblevikIllegalStateException.
     */
    private void setSystemActiveVersion(String profileCode, String regionCode) {
        List<RegionVersion> versionsList = Optional
                .ofNullable(getByCode(regionCode, profileCode))
                .map(RegionDto::getId)
                .map(id -> regionVerDAO.find(id, Sort.by(Direction.ASC, "createdDate")))
                .filter(versions -> !versions.isEmpty())
                .orElseThrow(() -> {
                    String message = String.format("Region: %s in profile: %s doesn't have versions", regionCode, profileCode);
                    log.error(message);
                    return new OblevikIllegalStateException(message);
                });

        RegionVersion firstVersion = versionsList.get(0);
        regionVerDAO.setSystemActive(firstVersion.getId());
    }

    /**
     * findActiveForRegion returning null empties the Optional, so a region with no active version
     * gives false.
     */
    private boolean hasActiveVersion(String profileCode, String regionCode) {
        return Optional
                .ofNullable(getByCode(regionCode, profileCode))
                .map(RegionDto::getId)
                .map(regionVerDAO::findActiveForRegion)
                .isPresent();
    }

    /**
     * Reset system version.
     *
     * @param regionId the region id
     */
    @Override
    @Transactional
    public void resetSystemVersion(int regionId) {
        resetWithActiveControl(regionId);
    }

    /**
     * Takes the first schedule, in the DAO's order, whose validFrom is before now plus one minute.
     * Example: a schedule starting 30 seconds from now already counts as due.
     */
    private void resetWithActiveControl(int regionId) {
        log.trace("entering resetWithActiveControl(regionId={})", regionId);
        Date nowPlus1MinuteSafetyMargin = DateUtils.addMinutes(new Date(), 1);
        getRegionSchedule(regionId)
                .stream()
                .filter(schedule -> schedule.getValidFrom().before(nowPlus1MinuteSafetyMargin))
                .findFirst()
                .ifPresent(foundSchedule -> makeScheduledVersionActive(foundSchedule, regionId));

    }

    /**
     * Does nothing if the scheduled version is already system active. Otherwise it clears the old
     * flag when one exists, marks the scheduled version, calls deleteActiveSystem for the region's
     * user records and invalidates the system cache of the region's profile.
     */
    private void makeScheduledVersionActive(RegionVersionScheduleDto scheduleDto, int regionId) {
        Integer activeSystemVersion = regionVerDAO.findActiveForRegion(regionId);
        int foundVersionId = scheduleDto.getRegionVersionId();
        if (!Objects.equals(activeSystemVersion, foundVersionId)) {
            Region region = getRegion(regionId);
            String regionCode = region.getCode();
            // The previous number is used only in the log line; with no active version it is the
            // text "null".
            String previousVersion = activeSystemVersion == null ? "null" : getRegionVersionById(activeSystemVersion).getNumber();
            log.info("region {} changing version from {} to {} with schedule validFrom={} and validTo={}",
                    regionCode, previousVersion, scheduleDto.getNumber(), scheduleDto.getValidFrom(), scheduleDto.getValidTo());
            if (activeSystemVersion != null) {
                regionVerDAO.resetSystemActive(regionId);
            }
            regionVerDAO.setSystemActive(foundVersionId);
            userVersionDaoFacade.deleteActiveSystem(regionId);
            systemVersionCache.invalidate(region.getProfile().getCode());
        }
    }

    private Region getRegion(int regionId) {
        return regionDAO.findById(regionId)
                .orElseThrow(() -> new OblevikIllegalStateException("Region not found for id: " + regionId)
                );
    }

    /**
     * Find by version.
     *
     * @param versionId the version id
     * @return the region element
     */
    @Override
    @Transactional(readOnly = true)
    public RegionDto findByVersion(Integer versionId) {
        return regionConverter.toDto(regionDAO.findByVersion(versionId));
    }

    /**
     * Gets next version number
     *
     * @param regionId region id
     * @return next number in String format
     */
    @Override
    public String getNumberOfNewVersion(final Integer regionId) {
        // Returns the highest numeric version number plus one. Numbers that are not numeric are
        // logged and skipped. Example: "1", "3" and "beta" give "4"; with no versions the result
        // is "1".
        List<RegionVersion> versions = regionVerDAO.findAllByRegionId(regionId);
        int maxNumber = 0;

        for (RegionVersion regionVersion : versions) {
            try {
                int active = Integer.parseInt(regionVersion.getNumber());

                if (active > maxNumber) {
                    maxNumber = active;
                }

            } catch (NumberFormatException e) {
                log.error("New version number converter", e);
            }
        }

        return String.valueOf(maxNumber + 1);
    }

    @Override
    public boolean isNumberNotUsed(Integer regionId, String number) {
        // Only non-archived versions count, so a number used only by archived versions counts as
        // free.
        return regionVerDAO.countNotArchived(regionId, number) == 0;
    }


    /**
     * Count domain objects in particular region version
     *
     * @param regionVersionId the region version id
     * @return the long
     */
    @Override
    public long countObjectsInVersion(Integer regionVersionId) {
        // Counts domain objects through the DomainElementService bean, looked up at call time.
        return applicationContext.getBean(DomainElementService.class).countByRegionVersion(regionVersionId);
    }

    /**
     * Find version for particular profile and current, for the rest - system.
     *
     * @param regionCode         the region code
     * @param currentProfileCode the current profile code
     * @return the region version dto
     */
    @Transactional(readOnly = true)
    @Override
    public RegionVersionDto findVersionForCurrentProfileBy(String regionCode, String currentProfileCode) {
        return findVersionBy(regionCode, currentProfileCode);
    }

    @Transactional(readOnly = true)
    @Override
    public RegionVersionDto findVersionBy(String regionCode, String profileCode) {
        // The user's own choice comes first, then the system version of the region, and null if
        // there is neither.
        RegionVersion version = userVersionDaoFacade.findVersion(LoginHelper.getCurrentUserName(), profileCode, regionCode);
        if (version != null) {
            return regVerConverter.toDto(version);
        }

        //System version
        version = regionVerDAO.findBy(profileCode, regionCode);

        if (version != null) {
            return regVerConverter.toDto(version);
        }
        return null;
    }

    @Transactional(readOnly = true)
    @Override
    public RegionVersionDto findExistingVersionBy(String profile, String regionCode, String versionNumber) {
        // Exact lookup by profile, region code and version number; returns null when nothing is
        // found.
        final RegionVersion version = regionVerDAO.findBy(profile, regionCode, versionNumber);

        if (version != null) {
            return regVerConverter.toDto(version);
        }

        return null;
    }

    /**
     * Imports region.
     *
     * @param region imported region data
     */
    @Transactional
    @Override
    public int importRegion(final RegionDto region) {
        log.debug("enter importRegion({},profile={})", region, region.getProfileCode());
        // Overwrites an existing region by default.
        return importRegion(region, true);
    }

    @Transactional
    @Override
    public int importRegion(final RegionDto region, boolean overrideIfExists) {
        log.debug("enter importRegion({},profile={},overrideIfExists={})", region, region.getProfileCode(), overrideIfExists);

        Region existingRegion = regionDAO.findByCode(region.getCode(), region.getProfileCode());
        // An existing region that must not be overwritten returns its id at once, before the
        // write-access check.
        if (existingRegion != null && !overrideIfExists) {
            log.debug("region {} already exists and will not be overwritten", region);
            return existingRegion.getId();
        }

        // The profile write check runs before any create or update; without the right an
        // OblevikRuntimeException is thrown.
        verifyProfileWriteAccess(region.getProfileCode());

        if (existingRegion == null) {
            existingRegion = importNewRegion(region);
        } else {
            existingRegion = updateRegion(existingRegion, region);
        }

        return existingRegion.getId();
    }

    /**
     * Only the description of an existing region is replaced on import.
     */
    private Region updateRegion(Region existingRegion, RegionDto region) {
        log.debug("region {} already exists and will be overwritten", region);
        existingRegion.setDescription(region.getDescription());
        return regionDAO.save(existingRegion);
    }

    /**
     * The profile is loaded by code and converted to a model. After the region is saved, its first
     * version is created with the DTO's initial version number.
     */
    private Region importNewRegion(RegionDto region) {
        log.debug("region {} does not exist, new region will be created", region);
        Region existingRegion = regionConverter.toModel(region);
        existingRegion.setProfile(profileConverter.toModel(getProfile(region)));
        existingRegion = regionDAO.save(existingRegion);
        createFirstVersion(existingRegion, region.getInitialVersion());
        return existingRegion;
    }

    private DomainProfileDto getProfile(final RegionDto region) {
        DomainProfileDto profile = domainProfileService.findByCode(region.getProfileCode());
        // An unknown profile code stops the import with a localized OblevikRuntimeException.
        if (profile == null) throw new OblevikRuntimeException(message("region.import.incorrectProfile", region.getProfileCode()));
        return profile;
    }

    /**
     * Imports region version
     *
     * @param version region version data
     * @return id of created or updated version or null
     */
    @Transactional
    @Override
    public Integer importRegionVersion(final RegionVersionDto version) {
        log.debug("enter importRegionVersion({})", version);
        // Overwrites an existing version by default.
        return importRegionVersion(version, true);
    }

    @Transactional
    @Override
    public Integer importRegionVersion(final RegionVersionDto version, boolean overrideIfExists) {
        log.debug("importing region version={}, overrideIfExists={}", version, overrideIfExists);
        RegionVersion versionToSave;
        // The region must exist; getRegion throws otherwise. The version is matched by profile,
        // region code and number.
        Region region = getRegion(version.getRegionId());
        String profileCode = region.getProfile().getCode();
        versionToSave = regionVerDAO.findBy(profileCode, region.getCode(), version.getNumber());
        if (versionToSave != null && !overrideIfExists) {
            log.debug("version {} already exists and will not be overwritten", version);
            int versionId = versionToSave.getId();
            // When not overwriting, the existing id is returned only if the version is
            // unscheduled; a scheduled one gives null.
            return isNotScheduled(versionId) ? versionId: null;
        }

        verifyProfileWriteAccess(profileCode);

        if (versionToSave == null) {
            log.debug("region version {} does not exist, new version will be created", version);
            return createNewVersion(version, region, profileCode);
        } else {
            log.debug("version {} already exists and will be overwritten", version);
            return updateVersion(version, region, profileCode, versionToSave);
        }
    }

    /**
     * The active flag and description are copied before any write. A version that becomes active
     * deactivates the region's other active version, and the update is saved only if the version
     * is not scheduled.
     */
    private Integer updateVersion(RegionVersionDto version, Region region, String profileCode, RegionVersion versionToSave) {
        versionToSave.setActive(version.isActive());
        versionToSave.setDescription(version.getDescription());
        if (versionToSave.isActive()) {
            deactivateVersion(region, profileCode, versionToSave.getNumber());
        }
        return saveIfNotScheduled(versionToSave);
    }

    /**
     * The new version is saved, added to the version cache and followed by a schedule reload; an
     * active import first deactivates the region's current active version.
     */
    private Integer createNewVersion(RegionVersionDto version, Region region, String profileCode) {
        RegionVersion versionToSave = regVerConverter.toModel(version);
        versionToSave.setRegion(region);
        if (versionToSave.isActive()) {
            deactivateVersion(region, profileCode, versionToSave.getNumber());
        }
        RegionVersion savedVersion = regionVerDAO.save(versionToSave);
        versionCacheManager.put(createVersionData(savedVersion));
        scheduleProvider.reload();
        return savedVersion.getId();
    }

    /**
     * Finds the region's current active version and deactivates it only if its number differs.
     * Example: with "2" active, importing active "3" deactivates "2"; importing "2" leaves it as
     * it is.
     */
    private void deactivateVersion(Region region, String profileCode, String activeVersionNumber) {
        regionVerDAO.findActive(profileCode, region.getCode())
                .ifPresent(activeVersion -> deactivateIfSameVersion(profileCode, activeVersionNumber, activeVersion));
    }

    private void deactivateIfSameVersion(String profileCode, String activeVersionNumber, RegionVersion activeVersion) {
        if (!StringUtils.equals(activeVersionNumber, activeVersion.getNumber())) {
            log.debug("deactivating version:{} in region:{} in profile:{}", activeVersion.getNumber(), activeVersion.getRegionCode(), profileCode);
            deactivate(activeVersion);
            updateVersionCache(activeVersion);
        }
    }

    /**
     * An existing cache entry is marked inactive and stored again. Without one, a new entry is
     * built from the entity, which deactivate has already marked inactive.
     */
    private void updateVersionCache(RegionVersion activeVersion) {
        VersionData versionData = versionCacheManager.get(activeVersion.getId());
        if (Objects.isNull(versionData)) {
            versionData = createVersionData(activeVersion);
            log.debug("adding version data to cache:{}", versionData);
        } else {
            log.debug("deactivating cache entry:{}", versionData);
            versionData.setActive(false);
        }
        versionCacheManager.put(versionData);
    }

    /**
     * The active flag is stored as 1 or 0. The version's region and that region's profile must be
     * set, since their ids and code are read.
     */
    private VersionData createVersionData(RegionVersion activeVersion) {
        Region region = activeVersion.getRegion();
        return new VersionData(activeVersion.getId(),
                region.getId(),
                activeVersion.getRegionCode(),
                region.getProfile().getCode(),
                activeVersion.getNumber(),
                isActive(activeVersion.isActive()),
                activeVersion.getDescription());
    }

    private int isActive(boolean activeVersion) {
        return activeVersion ? 1 : 0;
    }

    private void deactivate(RegionVersion activeVersion) {
        activeVersion.setActive(false);
        activeVersion.setLastUpdate(new Date());
        regionVerDAO.save(activeVersion);
    }

    /**
     * A scheduled version is not saved and null is returned. Otherwise it is saved, cached and
     * followed by a schedule reload, and its id is returned.
     */
    private Integer saveIfNotScheduled(RegionVersion versionToSave) {
        if (isNotScheduled(versionToSave.getId())) {
            RegionVersion saved = regionVerDAO.save(versionToSave);
            log.debug("version {} has been overwritten", saved);
            versionCacheManager.put(createVersionData(versionToSave));
            scheduleProvider.reload();
            return saved.getId();
        } else {
            log.debug("version {} is scheduled and can not be overwritten",versionToSave);
        }
        return null;
    }

    /**
     * Logs a warning and throws an OblevikRuntimeException with a localized message when the
     * profile lacks write rights.
     */
    private void verifyProfileWriteAccess(String profileCode) {
        if (!accessService.isWriteRight(profileCode)) {
            log.warn(NO_PRIVILEGES_TO_WRITE_TO_PROFILE, profileCode);
            throw new OblevikRuntimeException(message(REGION_IMPORT_NO_PRIVILEGES_KEY, profileCode));
        }
    }


    @Override
    public RegionVersion findVersionById(Integer regionVersionId) {
        return getRegionVersionById(regionVersionId);
    }

    @Override
    @Transactional
    public void updateSystemVersions() {
        // Applies any due schedule for each region that has one; each region may change its active
        // version and invalidate its profile's system cache.
        regionVerDAO.findIdsOfRegionsWithSchedule().forEach(this::resetWithActiveControl);
    }


    @Override
    @Transactional
    public void updateVersionDescription(RegionVersionDto dto) {
        regionVerDAO.updateDescription(dto.getId(), dto.getDescription());
    }

    @Override
    @Transactional(readOnly = true)
    public Set<String> getUserActiveRegionsCodes(String currentProfileCode) {
        // Collecting into a TreeSet gives distinct region codes in natural string order.
        return getUserActiveVersions(currentProfileCode).stream()
                .map(RegionVersionDto::getRegionCode)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    @Transactional
    public void resetToSystemVersionForCurrentUser() {
        final String userName = LoginHelper.getCurrentUserName();
        log.info("entering resetToSystemVersionForCurrentUser(), user {}", userName);
        // The database reset comes first, then the user's view cache is rebuilt from it, then the
        // user's region version cache is dropped.
        userVersionDaoFacade.resetSystemVersion(userName);
        reloadUserViewCache(userName);
        userRegionVersionCache.invalidateForUser(userName);
    }

    @Override
    @Transactional
    public void resetToSystemVersionForAllUsers(Integer regionVersionId) {
        // Resets the choice of every user who picked this version, then rebuilds those users' view
        // caches.
        userVersionDaoFacade.resetSystemVersion(regionVersionId);
        reloadUsersViewCacheByRegionVersion(regionVersionId);
    }

    @Override
    public boolean isNotSystemVersionForCurrentUser(String currentProfileCode) {
        // A blank profile code returns false without querying.
        if(StringUtils.isBlank(currentProfileCode)) return false;
        return userVersionDaoFacade.count(LoginHelper.getCurrentUserName(), currentProfileCode) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionToExport(Integer regionId) {
        // Export order is ascending id.
        return regVerConverter.toDto(regionVerDAO.find(regionId, Sort.by(Direction.ASC, "id")));
    }

    @Override
    public boolean isNotScheduled(int versionId) {
        // A version counts as scheduled when the DAO finds a minimum valid date for it.
        return regionScheduleDAO.findMinValidDateFor(versionId) == null;
    }

    @Override
    @Transactional
    public RegionVersionDto findVersionBy(Integer regionId, String versionNumber) {
        // Lookup by region id and version number; returns null when nothing is found.
        final RegionVersion regionVersion = regionVerDAO.findBy(regionId.intValue(), versionNumber);
        if (regionVersion == null) {
            return null;
        }
        return regVerConverter.toDto(regionVersion);
    }

    @Override
    @Transactional(readOnly = true)
    public Date findMaxValidFrom(RegionIdentifier regionidentifier) {
        return regionScheduleDAO.findMaxValidFrom(regionidentifier.getProfileCode(), regionidentifier.getRegionCode());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isRegionUsed(Integer regionId, final String profileCode) {
        // Versions are loaded before the bound session; the per-version checks run inside it and
        // stop at the first version in use.
        final List<RegionVersionDto> versions = getRegionVersion(regionId);
        return sessionBinder.computeWithBoundSession(false, () ->
                versions.stream().anyMatch(regionVersion -> checkIsRegionUsed(regionVersion, profileCode)));
    }

    private boolean checkIsRegionUsed(RegionVersionDto regionVersionDto, final String profileCode) {
        // A version is in use if an open session has elements in it, or it holds domain objects,
        // or the profile's function or parameter view for it is not empty; the cheaper checks run
        // first.
        return workSessionService.countSessionElementsByRegionOpenSession(regionVersionDto.getId()) > 0 ||
                countObjectsInVersion(regionVersionDto.getId()) > 0 ||
                !perspectiveProvider.getFunctionViewByGivenProfileCode(regionVersionDto.getRegionCode(), regionVersionDto.getNumber(), profileCode).isEmpty() ||
                !perspectiveProvider.getParameterViewByGivenProfileCode(regionVersionDto.getRegionCode(), regionVersionDto.getNumber(), profileCode).isEmpty();
    }

    @Override
    @Transactional(readOnly = true)
    public RegionDto getByCode(String regionCode, String profile) {
        return regionConverter.toDto(regionDAO.findByCode(regionCode, profile));
    }

    /**
     * Check if version is active by user
     * @param regionVersionId the region version id
     * @param userName the user name
     * @return <code>true</code> if not active
     */
    @Override
    public boolean isNotActiveVersionForUser(Integer regionVersionId, String userName) {
        // True when the given user has no record for this version.
        return userVersionDaoFacade.count(regionVersionId, userName) == 0;
    }

    @Override
    @Transactional
    public long deleteRegionBy(String regionCode, String profileCode) {
        // Returns the DAO delete result, then invalidates both caches for the profile.
        long deletedRegionId = regionDAO.deleteByCodeAndProfileCode(regionCode, profileCode);
        systemVersionCache.invalidate(profileCode);
        userRegionVersionCache.invalidateForProfile(profileCode);
        return deletedRegionId;
    }

    @Override
    public RegionDto getRegionInProfileByRegionCode(String profileCode, String regionCode) {
        // Filters the profile's regions in memory with an exact, case-sensitive code match;
        // returns null when none matches.
        return getAllRegionsForCurrentProfile(profileCode).stream()
                .filter(region -> region.getCode().equals(regionCode)).findFirst().orElse(null);
    }

    @Override
    @Transactional
    public RegionVersionDto getRegionVersionFromRegionByNumber(final RegionDto region, final String regionVersionNumber) {
        // The versions come highest id first, so if several share the number, the one with the
        // highest id is returned.
        final List<RegionVersionDto> regionVersions = getRegionVersion(region.getId());
        return regionVersions.stream()
                .filter(version -> version.getNumber().equals(regionVersionNumber)).findFirst().orElse(null);
    }

    /**
     * Sets application context.
     *
     * @param applicationContext the application context
     * @throws BeansException the beans exception
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stored for the getBean lookups; it must be set before any method that fetches a bean.
        this.applicationContext = applicationContext;
    }
}
