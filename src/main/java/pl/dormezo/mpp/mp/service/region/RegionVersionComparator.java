/*
 * Tells whether two region version ids map to the same region id, looking each one up through the
 * DAO within one read-only transaction.
 */
package pl.dormezo.mpp.mp.service.region;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.region.RegionVersionDao;

@Component
public class RegionVersionComparator {

    private final RegionVersionDao regionVerDAO;

    public RegionVersionComparator(final RegionVersionDao regionVerDAO) {
        this.regionVerDAO = regionVerDAO;
    }

    @Transactional(readOnly = true)
    public boolean isTheSameRegion(final Integer regionVer1, final Integer regionVer2) {
        final Integer regionId1 = this.regionVerDAO.findRegionId(regionVer1);
        final Integer regionId2 = this.regionVerDAO.findRegionId(regionVer2);
        // If either lookup returns null the result is false, even when both are null, so two
        // unresolved versions never count as the same region.
        if (regionId1 == null || regionId2 == null) {
            return false;
        }
        return regionId1.equals(regionId2);
    }
}
