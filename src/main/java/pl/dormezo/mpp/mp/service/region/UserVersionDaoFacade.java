/*
 * Data-access operations on users' region versions, used from this package only. getUserVersions
 * and resetSystemVersion take either a user name or a user id.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.List;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.UserRegionVersion;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;

interface UserVersionDaoFacade {
    List<UserVersionData> getUserVersions(String userName);

    List<UserVersionData> getUserVersions(Integer userId);

    List<UserRegionVersion> findUserVersion(String regionCode, int versionId);

    void deleteAll(List<UserRegionVersion> userRegionVersions);

    void save(UserRegionVersion activeSystem);

    List<RegionVersion> findNotArchivedVersions(String currentUsername, String regionCode);

    RegionVersion findVersion(String currentUsername, String regionCode, String currentProfileCode);

    long countByRegionVersion(int regionVersionId);

    void deleteActiveSystem(int id);

    void resetSystemVersion(String currentUsername);

    /**
     * The name-based count returns long while the id-based count returns int, so the two overloads
     * give different types.
     */
    long count(String currentUser, String regionCode);

    int count(Integer id, String regionCode);

    void resetSystemVersion(Integer id);
}
