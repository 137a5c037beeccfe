/*
 * Clears one profile code from regions, domain types and domain elements within one transaction.
 * The profile service runs it just before it deletes the profile row, so none of those objects
 * still carries the code.
 */
package pl.dormezo.mpp.mp.service.domain;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.dao.region.RegionDao;

@Component
public class DomainProfileUtils {

    private final RegionDao regionDao;
    private final DomainTypeDao domainTypeDao;
    private final DomainElementDao domainElementDao;

    @Transactional
    public void clearProfileInAllRelatedObjects(String profileCode) {
        // Each of the three DAOs clears the code in its own objects, one after another.
        regionDao.clearProfileCode(profileCode);
        domainTypeDao.clearProfileCode(profileCode);
        domainElementDao.clearProfileCode(profileCode);
    }


    public DomainProfileUtils(RegionDao regionDao, DomainTypeDao domainTypeDao, DomainElementDao domainElementDao) {
        this.regionDao = regionDao;
        this.domainTypeDao = domainTypeDao;
        this.domainElementDao = domainElementDao;
    }
}
