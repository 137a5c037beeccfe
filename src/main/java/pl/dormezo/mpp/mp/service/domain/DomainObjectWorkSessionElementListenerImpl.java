/*
 * Applies a finished work session to domain elements. After construction it registers itself with
 * WorkSessionService for DOMAIN_OBJECT. A REJECTED session deletes the element. A PUBLISHED
 * session makes the element the head, and if it was copied from another element, that element
 * loses head status and its children move under the copy. Any other status does nothing.
 */
package pl.dormezo.mpp.mp.service.domain;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

import javax.annotation.PostConstruct;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionElementListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class DomainObjectWorkSessionElementListenerImpl implements WorkSessionElementListener {

    private static final Logger log = LoggerFactory.getLogger(DomainObjectWorkSessionElementListenerImpl.class);

    private final WorkSessionService workSessionService;
    private final DomainElementDao deDao;

    @PostConstruct
    public void registerAsListeners() {
        workSessionService.registerElementListener(MpElementType.DOMAIN_OBJECT, this);
    }

    @Override
    @Transactional
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        if (status == WorkSessionStatus.REJECTED) {
            deleteObject(id);
        } else if (status == WorkSessionStatus.PUBLISHED) {
            publishObject(id);
        }
    }

    private void deleteObject(int id) {
        log.debug("deleting domain object with id:{}", id);
        deDao.deleteById(id);
    }

    private void publishObject(int id) {
        log.debug("publishing domain object with id:{}", id);
        // A missing element aborts publishing with OblevikIllegalStateException.
        DomainElement clone = deDao.findById(id).orElseThrow(() -> new OblevikIllegalStateException("Domain element not found with id: " + id));
        // The source element is looked up before the clone is changed. A null copyFromId, or one
        // that matches no element, skips the demotion step.
        Optional<DomainElement> clonedFrom = getClonedFrom(clone);
        clone.setHead(true);
        clone.touch();
        clonedFrom.ifPresent(base -> deactivateHeadAndChangeParent(clone, base));
    }

    private void deactivateHeadAndChangeParent(DomainElement clone, DomainElement base) {
        log.debug("deactivating previous head, changing parent in its children");
        base.setHead(false);
        base.touch();
        // For example, with base 5 holding children 7 and 8 and clone 12, element 5 stops being
        // head and 7 and 8 get parent 12.
        for (DomainElement child : base.getChildren()) {
            child.setParent(clone);
            child.touch();
        }
    }

    private Optional<DomainElement> getClonedFrom(DomainElement object) {
        Integer copyFromId = object.getCopyFromId();
        if (copyFromId != null) {
            return deDao.findById(copyFromId);
        }
        return Optional.empty();
    }

    public DomainObjectWorkSessionElementListenerImpl(WorkSessionService workSessionService, DomainElementDao deDao) {
        this.workSessionService = workSessionService;
        this.deDao = deDao;
    }
}
