package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;

/**
 * Reads domain elements as the current user sees them: live heads plus the copies in the user's open work session.
 */
@Service
@Transactional(readOnly = true)
public class DomainElementWorkSessionAwareService {

    private final DomainElementDao deDao;
    private final WorkSessionDao wsDao;
    private final DomainElementConverter converter = new DomainElementConverter();

    public DomainElementWorkSessionAwareService(DomainElementDao deDao, WorkSessionDao wsDao) {
        this.deDao = deDao;
        this.wsDao = wsDao;
    }

    /** Elements of the collection in all region versions. */
    public List<DomainElementDto> getAllElementsInAllVersions(Integer collectionId) {
        return toDtos(deDao.findAllHeadOrWorkSessionElementsWithColl(collectionId, getSessionId()));
    }

    /**
     * Elements of the collection under the parent that belong to the region's versions other than its active one
     * (elements with no region version left out).
     */
    public List<DomainElementDto> getAllElementsInAllVersionsWithoutUnassigned(Integer collectionId, Integer parentId, String regionCode,
                                                                              Map<String, Integer> regionCodeAndActiveVersion) {
        String activeVersion = String.valueOf(regionCodeAndActiveVersion.get(regionCode));
        return deDao.findAllElementsWithCollWithoutUnassigned(collectionId, regionCode, activeVersion, getSessionId()).stream()
                .filter(e -> Objects.equals(e.getParent() == null ? null : e.getParent().getId(), parentId))
                .map(e -> converter.toCompleteDto(e, true, true))
                .collect(Collectors.toList());
    }

    public List<DomainElementDto> findAllChildElements(Integer parentId) {
        return toDtos(deDao.findAllChildElements(parentId, getSessionId()));
    }

    private List<DomainElementDto> toDtos(List<DomainElement> elements) {
        return elements.stream().map(e -> converter.toCompleteDto(e, true, true)).collect(Collectors.toList());
    }

    private int getSessionId() {
        return wsDao.getOpenWorkSessionId(LoginHelper.getCurrentUserName()).orElse(-1);
    }
}
