/*
 * When a work-session element of domain-object type is removed, this strategy loads the complete
 * domain element behind it and deletes the session's actions recorded against that element's
 * collection and the collection's type. The caller uses applies to pick this strategy by element
 * type and then calls process. Both deletions are limited to the given work session, so actions in
 * other sessions stay.
 */
package pl.dormezo.mpp.mp.service.worksession.action.remove;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.WorkSessionActionDao;

@Component
@Slf4j
@RequiredArgsConstructor
class DomainObjectSessionElementRemovedStrategy implements SessionElementRemovedStrategy {

    private final DomainElementDao domainElementDao;
    private final WorkSessionActionDao workSessionActionDao;

    @Override
    public void process(WorkSessionJPA workSession, WorkSessionElementJPA workSessionElement) {
        log.debug("Processing workSessionElement: {} removed from session.", workSessionElement);

        // The element id is used to look up the full domain element, which supplies the collection
        // and collection type.
        int elementId = workSessionElement.getElementId();
        DomainElement domainElement = domainElementDao.findComplete(elementId);

        // If no domain element exists for the id, nothing is deleted and the method returns
        // quietly.
        if (Objects.isNull(domainElement)) {
            return;
        }
        DomainTypeCollection collection = domainElement.getCollection();

        log.debug("Trying to remove any workSessionAction for domainTypeCollection with id {}", collection.getId());
        // First removes actions keyed by the collection id; actions keyed by the collection type
        // id are removed next.
        workSessionActionDao.deleteByObjectId(collection.getId(), workSession);

        DomainType collectionType = collection.getCollectionType();
        log.debug("Trying to remove any workSessionAction for collectionType with id {}", collectionType.getId());
        workSessionActionDao.deleteByObjectId(collectionType.getId(), workSession);
    }

    @Override
    public boolean applies(WorkSessionElementJPA workSessionElement) {
        // Only elements typed DOMAIN_OBJECT are handled here; other types go to other strategies.
        return MpElementType.DOMAIN_OBJECT == workSessionElement.getType();
    }
}
