/*
 * Holds static helpers shared by the superpack steps: finding a profile's active version of a
 * region, switching the selected version, and building the rights list that gates system-level
 * steps.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;

public class PackUtils {

    private PackUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the first of the profile's active versions whose region code equals code, or an
     * empty Optional when none matches; code must be non-null because equals is called on it.
     */
    public static Optional<RegionVersionDto> getCurrentVersion(RegionService regionService, String code, String currentProfileCode) {
        return regionService.getUserActiveVersions(currentProfileCode)
                .stream()
                .filter(version -> code.equals(version.getRegionCode()))
                .findFirst();
    }

    public static void setVersion(RegionService regionService, RegionVersionDto version) {
        regionService.selectVersion(version);
        // The view cache reload follows the selection and targets the logged-in user's name.
        regionService.reloadUserViewCache(LoginHelper.getCurrentUserName());
    }

    public static ImmutableList<SystemRights> createListWithSystemConfigRights() {
        return ImmutableList.of(SystemRights.SYSTEM_CONFIG_ACCESS);
    }
}
