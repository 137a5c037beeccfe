/*
 * Turns one work-session element into an ElementOperationLog that carries the element's code,
 * type, profile code, region and region version, plus one ElementOperation built from the session
 * id and operation. The profile comes from the region version when the element has one. Otherwise,
 * for DOMAIN_OBJECT elements, it comes from the stored domain element. For any other type it stays
 * null.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import io.oblevik.runtime.exception.OblevikIllegalStateException;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.region.RegionService;

@Component
class ElementMapper {

    private RegionService regionService;
    private DomainElementDao domainElementDao;

    ElementMapper(RegionService regionService, DomainElementDao domainElementDao) {
        this.regionService = regionService;
        this.domainElementDao = domainElementDao;
    }

    @Transactional(readOnly = true)
    public ElementOperationLog mapToElementOperationLog(WorkSessionElement element) {
        Integer regionVersionId = element.getRegionVersionId();
        String regionVersion = null;
        String profile = null;
        // The region version takes precedence over the element type: a versioned DOMAIN_OBJECT
        // takes its number and profile from the version, and its domain element is never read.
        if (regionVersionId != null) {
            RegionVersion version = regionService.findVersionById(regionVersionId);
            regionVersion = version.getNumber();
            profile = version.getRegion().getProfile().getCode();
        } else if (element.getElementType() == MpElementType.DOMAIN_OBJECT) {
            int elementId = element.getElementId();
            profile = getDomainElement(elementId).getProfile().getCode();
        }
        ElementOperationLog log = new ElementOperationLog(element.getElementCode(), element.getElementType(), profile, element.getRegion(), regionVersion);
        log.addOperation(new ElementOperation(element.getSessionId(), element.getOperation()));
        return log;
    }

    private DomainElement getDomainElement(int elementId) {
        // An id with no stored domain element fails with OblevikIllegalStateException instead of
        // producing a log with a null profile.
        return domainElementDao.findById(elementId).orElseThrow(() -> new OblevikIllegalStateException("Missing domain element for id: " + elementId));
    }

}
