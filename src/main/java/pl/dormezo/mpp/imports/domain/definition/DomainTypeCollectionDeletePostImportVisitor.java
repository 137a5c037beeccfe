/*
 * A post-import visitor with order 1 that handles the domain type collections the import queued
 * for deletion. A per-call helper first finds the active domain elements of those collections.
 * Each collection that still has such elements is moved from the delete list to a scheduled set,
 * and its element is removed unless the work session already holds an entry for it. The
 * collections left in the list are merged into the persistence context and archived. The scheduled
 * set is then turned into DELETE_DOMAIN_TYPE_COLLECTION work-session actions.
 */
package pl.dormezo.mpp.imports.domain.definition;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainPostImportVisitor;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Slf4j
@Component
@Order(1)
@RequiredArgsConstructor
public class DomainTypeCollectionDeletePostImportVisitor implements DomainPostImportVisitor {

    private final DomainElementDao domainElementDao;
    private final WorkSessionService workSessionService;
    private final DomainElementService domainElementService;
    private final DomainElementConverter domainElementConverter;
    private final DomainDefinitionWorkSessionActionSubmitter domainDefinitionWorkSessionActionSubmitter;
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void visit(@NotNull DomainImportContext domainImportContext) {
        List<DomainTypeCollection> domainTypeCollectionsToDelete = domainImportContext.getDomainTypeCollectionsToDelete();

        // A null or empty list ends the visit here, so no actions are submitted.
        if (CollectionUtils.isEmpty(domainTypeCollectionsToDelete)) {
            log.debug("No domain type collections to delete. skipping");
            return;
        }

        // A new helper per call holds its own lists, so no deletion state lives on this singleton
        // component between imports.
        DomainTypeCollectionsDeleter domainTypeCollectionsDeleter = new DomainTypeCollectionsDeleter(domainImportContext, domainTypeCollectionsToDelete);
        domainTypeCollectionsDeleter.delete();

        Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = domainTypeCollectionsDeleter.getDomainTypeCollectionsToScheduleDelete();
        // The set is empty when no collection had active elements; submit then saves an empty
        // batch.
        domainDefinitionWorkSessionActionSubmitter.submit(domainTypeCollectionsToScheduleDelete, WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION);
    }


    private class DomainTypeCollectionsDeleter {
        private final DomainImportContext domainImportContext;

        //copy of the input list; collections still referenced by domain elements
        //are moved from here to domainTypeCollectionsToScheduleDelete
        private final List<DomainTypeCollection> domainTypeCollectionsToDelete = new LinkedList<>();
        @Getter
        private final Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = new HashSet<>();

        private DomainTypeCollectionsDeleter(DomainImportContext domainImportContext, List<DomainTypeCollection> domainTypeCollectionsToDelete) {
            this.domainImportContext = domainImportContext;
            this.domainTypeCollectionsToDelete.addAll(domainTypeCollectionsToDelete);
        }

        /**
         * Elements go first so that collections still in use leave the delete list before the
         * archiving loop runs over it.
         */
        private void delete() {
            deleteDomainElements();
            deleteDomainTypeCollections();
        }

        private void deleteDomainElements() {
            // The query runs once, on the full copied list, before any collection is moved out of
            // it.
            List<DomainElement> domainElementsToDelete = domainElementDao.findAllByActiveTypeCollections(domainTypeCollectionsToDelete);

            for (DomainElement domainElement : domainElementsToDelete) {
                deleteDomainElement(domainElement);
            }
        }

        private void deleteDomainElement(DomainElement domainElement) {
            Integer domainElementId = domainElement.getId();
            log.debug("Trying to delete DomainElement with id {}", domainElementId);

            DomainTypeCollection domainTypeCollection = domainElement.getCollection();
            log.debug("Adding DomainTypeCollection with id {} to schedule list and removing from delete list", domainTypeCollection.getId());

            // This runs for every element, so a collection with several elements is removed more
            // than once. Later removals find nothing and return false.
            domainTypeCollectionsToDelete.remove(domainTypeCollection);
            domainTypeCollectionsToScheduleDelete.add(domainTypeCollection);

            // A work-session element for this id means the element is already handled in the
            // session. Only the scheduling above then applies, and the deleted counter is not
            // raised.
            WorkSessionElement workSessionElement = workSessionService.findElementByBaseElementId(MpElementType.DOMAIN_OBJECT, domainElementId);
            if(workSessionElement != null){
                log.debug("DomainElement with id {} already deleted. Skipping", domainElementId);
                return;
            }
            log.debug("Removing DomainElement with id {}", domainElementId);
            // The element is removed through the domain element service under the import's profile
            // code, using its complete DTO. The counter below counts only these actual removals.
            DomainElementDto domainElementDtoToDelete = domainElementConverter.toCompleteDto(domainElement);
            domainElementService.remove(domainElementDtoToDelete, domainImportContext.getProfileCode());

            DomainImportStatus domainImportStatus = domainImportContext.getDomainImportStatus();
            domainImportStatus.incrementElementDeleted();
        }

        private void deleteDomainTypeCollections() {
            for (DomainTypeCollection domainTypeCollection : domainTypeCollectionsToDelete) {
                // merge returns the managed instance. Calling archive on that instance lets the
                // persistence context write the change, while the instance from the list may be
                // detached.
                domainTypeCollection = entityManager.merge(domainTypeCollection);
                log.debug("Deleting DomainTypeCollection with id {}", domainTypeCollection.getId());
                domainTypeCollection.archive();

                DomainImportStatus domainImportStatus = domainImportContext.getDomainImportStatus();
                domainImportStatus.incrementTypesCollectionDeleted();
            }
        }
    }
}
