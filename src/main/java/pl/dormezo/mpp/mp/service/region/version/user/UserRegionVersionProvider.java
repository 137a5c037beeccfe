/*
 * Fetches region version rows from the DAO for the logged-in user's name and the given profile
 * code, then reduces them to a set of switched version ids; the DAO arrives through the
 * constructor.
 */
package pl.dormezo.mpp.mp.service.region.version.user;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionCacheDto;

/**
 * Provides the ids of the region versions switched on by the current user.
 *
 */
@Component
public class UserRegionVersionProvider {

    private final RegionDao regionDAO;

    public Set<Integer> getUserRegionVersionsIdForCurrentUser(String profileCode) {
        List<RegionVersionCacheDto> allRegionVersionsId =
                regionDAO.findAllRegionVersionsId(LoginHelper.getCurrentUserName(), profileCode);

        return getActiveVersionsId(allRegionVersionsId);
    }

    private Set<Integer> getActiveVersionsId(List<RegionVersionCacheDto> allRegionVersionsId) {

        // Collecting into a Set merges duplicates, so rows sharing one switched version give a
        // single id, and an empty list gives an empty set.
        return allRegionVersionsId
                .stream()
                .map(RegionVersionCacheDto::getSwitchedVersion)
                .collect(Collectors.toSet());
    }

    public UserRegionVersionProvider(RegionDao regionDAO) {
        this.regionDAO = regionDAO;
    }
}
