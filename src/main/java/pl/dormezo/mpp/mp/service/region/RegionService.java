/*
 * Declares the region operations: reading regions and versions per user or profile, saving,
 * importing, copying and removing regions, versions and schedules, and choosing active or system
 * versions for users. RegionScheduleUpdater calls updateSystemVersions on its cron.
 * RemoveVersionProcessHandler calls removeVersionBy with version statistics once per entry, and
 * drops each version from VersionCacheManager right after that call. Several names are overloaded
 * with the same number of parameters, so the argument types decide which method a call reaches.
 */
package pl.dormezo.mpp.mp.service.region;

import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.version.system.SystemVersionCache;

import javax.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Sort;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Implementations are injected into RegionScheduleUpdater and RemoveRegionProcessHandler, which
 * drive the scheduled system-version update and the region removal sequence.
 */
public interface RegionService {

    /**
     * The three setup overloads differ only by parameter type, so a bare setup(null) does not
     * compile without a cast.
     */
    void setup(MpScheduleProvider mpScheduleProvider);

    /**
     * Needs both the user name and the profile code, while getAllRegionsForCurrentProfile takes
     * the profile code alone.
     */
    List<RegionDto> getAllRegions(String userName, String profileCode);

    List<UserRegionVersionsDto> getUserRegionVersions(String userName, String profileCode);

    List<RegionDto> getAllRegionsForCurrentProfile(String profileCode);

    void removeRegionBy(Integer regionId, String currentProfileCode);

    void save(RegionDto regionDto, String profileCode);

    List<RegionVersionDto> getRegionVersion(Integer regionId);

    List<RegionVersionDto> getRegionVersions(Set<Integer> ids);

    /**
     * The Sort.Direction argument is what separates this from getRegionVersion(Integer). The
     * Integer here is named profile, not regionId.
     */
    List<RegionVersionDto> getRegionVersion(Integer profile, Sort.Direction direction);

    /**
     * The profile code is the second argument here but the third in the RegionVersionStatistics
     * overload, so the two orders must not be mixed up.
     */
    void removeVersionBy(Integer versionId, String currentProfileCode, RegionVersionRemovingController controller);

    /**
     * RemoveVersionProcessHandler calls this once per statistic with the same controller and
     * profile code, then removes that version id from VersionCacheManager.
     */
    void removeVersionBy(RegionVersionStatistics versionStatistics, RegionVersionRemovingController controller, String profileCode);

    /**
     * RemoveRegionProcessHandler calls this first, before it drops the versions from the cache,
     * removes schedules and finally removes the region.
     */
    void removeRegionVersionsWithElements(List<RegionVersionStatistics> regionVersions, RegionVersionRemovingController controller, String currentProfileCode);

    List<RegionMyViewDto> getAllRegionsMyView(String userName);

    Set<Integer> getUserRegionVersionsIdForCurrentUser(String currentUser);

    List<RegionMyViewDto> getAllRegionsMyViewBy(String currentUser);

    void selectVersion(RegionVersionDto el);

    void submitToCopyRegionVersion(CloneRegionVersionTask task, ProcessProgressListener progressListener, String sessionProfileCode);

    Collection<RegionVersionDto> getUserActiveVersions(String currentUser);

    Collection<RegionVersion> getUserActiveVersionEntities(String currentUser);

    List<RegionVersion> getAllVersions(String currentUser);

    void reloadUserViewCache(String username);

    void reloadUsersViewCacheByRegionVersion(Integer regionVersionId);

    /**
     * RegionVersionService declares a method with the same name, and its implementation syncs
     * VersionCacheManager with all region versions read from the DAO.
     */
    void reloadVersionCache();

    /**
     * The int parameter means a null Integer passed here fails with NullPointerException while
     * unboxing, before the method runs.
     */
    boolean isNotActiveVersion(int regionVersionId);

    List<RegionVersionScheduleDto> getRegionSchedule(int regionId);

    List<RegionVersionDto> getRegionVersionListWithoutOne(Integer regionVersionIdToEdit, Integer regionId);

    void saveSchedule(RegionVersionScheduleDto schedule);

    /**
     * Adds a RegionIdentifier and a scheduling flag to saveSchedule(RegionVersionScheduleDto).
     */
    void saveSchedule(RegionVersionScheduleDto schedule, RegionIdentifier regionIdentifier, boolean scheduling);

    void deleteSchedule(Integer scheduleId, int versionId);

    RegionDto findByVersion(Integer regionVersionId);

    /**
     * The String result has the same type as the number argument of
     * RegionVersionService.createRegionVersion, which stores it as the version number.
     */
    String getNumberOfNewVersion(Integer regionId);

    boolean isNumberNotUsed(Integer regionId, String number);

    long countObjectsInVersion(Integer regionVersionId);

    RegionVersionDto findVersionForCurrentProfileBy(String code, String number);

    RegionVersionDto findExistingVersionBy(String code, String number, String newProfile);

    RegionVersionDto findVersionBy(String regionCode, String versionNumber);

    int importRegion(RegionDto region);

    /**
     * Overloads importRegion(RegionDto) with an overwrite flag. Both return an int, while
     * importRegionVersion returns an Integer.
     */
    int importRegion(RegionDto regionDto, boolean overwrite);

    Integer importRegionVersion(RegionVersionDto rvDto);

    Integer importRegionVersion(RegionVersionDto version, boolean overwrite);

    /**
     * RemoveRegionProcessHandler calls this once per version statistic, so the same region id can
     * arrive several times.
     */
    void removeAttachedSchedules(int regionId);

    RegionVersion findVersionById(Integer id);

    void resetSystemVersion(String username, String regionCode);

    void setActiveVersion(String username, String regionCode);

    /**
     * Takes a region id, while the two-string overload takes a user name and a region code.
     */
    void resetSystemVersion(int regionId);

    /**
     * Called on every cron run by RegionScheduleUpdater. An exception thrown here propagates out
     * of that scheduled run.
     */
    void updateSystemVersions();

    void updateVersionDescription(RegionVersionDto version);

    Set<String> getUserActiveRegionsCodes(String username);

    void resetToSystemVersionForCurrentUser();

    void resetToSystemVersionForAllUsers(Integer userId);

    boolean isNotSystemVersionForCurrentUser(String regionCode);

    List<RegionVersionDto> getRegionVersionToExport(Integer regionId);

    boolean isNotScheduled(int testState);

    /**
     * This overload and findVersionBy(String, String) are both matched by a null first argument,
     * so such a call needs a cast.
     */
    RegionVersionDto findVersionBy(Integer regionId, String versionNr);

    Date findMaxValidFrom(RegionIdentifier regionIdentifier);

    boolean isRegionUsed(Integer regionId, String currentProfileCode);

    RegionDto getByCode(String regionCode, String sessionProfileCode);

    boolean isNotActiveVersionForUser(Integer id, String currentUsername);

    long deleteRegionBy(@NotNull String regionCode, @NotNull String profileCode);

    /**
     * Unlike removeRegionBy, this takes a RegionVersionRemovingController as well as the region id
     * and profile code.
     */
    void removeRegionWithAttachedElements(int regionId, String currentProfileCode, RegionVersionRemovingController controller);

    void setup(SystemVersionCache systemVersionCache);

    void setup(UserRegionVersionCache userRegionVersionCache);

    RegionDto getRegionInProfileByRegionCode(String code, String newProfile);

    RegionVersionDto getRegionVersionFromRegionByNumber(RegionDto first, String version);
}
