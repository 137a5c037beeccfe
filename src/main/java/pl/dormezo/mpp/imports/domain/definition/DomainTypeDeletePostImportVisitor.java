/*
 * Deletes the domain types an import marked for removal, but moves any type still used by an
 * active domain element into a deferred set instead of archiving it at once. DomainTypesDeleter
 * first walks the active elements of those types. For each one it moves the element's owning type
 * and collection type into the deferred set, queues the element's collection for deferred
 * deletion, and removes the element unless a work-session element already exists for it. The types
 * left on the list then have their active collections archived, their attributes bulk-archived and
 * are themselves archived. Last, the deferred collections and then the deferred types are sent to
 * the work-session action submitter.
 */
package pl.dormezo.mpp.imports.domain.definition;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainPostImportVisitor;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Component
@Order(3)
class DomainTypeDeletePostImportVisitor implements DomainPostImportVisitor {
    private static final Logger log = LoggerFactory.getLogger(DomainTypeDeletePostImportVisitor.class);
    private final DomainElementDao domainElementDao;
    private final WorkSessionService workSessionService;
    private final DomainElementService domainElementService;
    private final DomainElementConverter domainElementConverter;
    private final DomainTypeAttributeDao domainTypeAttributeDao;
    private final DomainTypeCollectionDao domainTypeCollectionDao;
    private final DomainDefinitionWorkSessionActionSubmitter domainDefinitionWorkSessionActionSubmitter;
    @PersistenceContext
    private EntityManager entityManager;

    public DomainTypeDeletePostImportVisitor(DomainElementDao domainElementDao, WorkSessionService workSessionService,
                                             DomainElementService domainElementService, DomainElementConverter domainElementConverter,
                                             DomainTypeAttributeDao domainTypeAttributeDao, DomainTypeCollectionDao domainTypeCollectionDao,
                                             DomainDefinitionWorkSessionActionSubmitter domainDefinitionWorkSessionActionSubmitter) {
        this.domainElementDao = domainElementDao;
        this.workSessionService = workSessionService;
        this.domainElementService = domainElementService;
        this.domainElementConverter = domainElementConverter;
        this.domainTypeAttributeDao = domainTypeAttributeDao;
        this.domainTypeCollectionDao = domainTypeCollectionDao;
        this.domainDefinitionWorkSessionActionSubmitter = domainDefinitionWorkSessionActionSubmitter;
    }

    /**
     * Runs in one transaction, so element removals, archiving and bulk attribute updates are
     * applied together. With no types to delete it returns early, and the context's
     * collection-delete list is not looked at here even if it has entries.
     */
    @Override
    @Transactional
    public void visit(DomainImportContext domainImportContext) {
        List<DomainType> domainTypesToDelete = domainImportContext.getDomainTypesToDelete();
        if (CollectionUtils.isEmpty(domainTypesToDelete)) {
            log.debug("No domain type to delete. skipping");
            return;
        }
        // The context's collections-to-delete list is handed over as "already deleted", so those
        // collections are never archived or scheduled by this class.
        DomainTypesDeleter domainTypesDeleter = new DomainTypesDeleter(domainImportContext, domainTypesToDelete, domainImportContext.getDomainTypeCollectionsToDelete());
        domainTypesDeleter.delete();
        Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = domainTypesDeleter.getDomainTypeCollectionsToScheduleDelete();
        // Collection actions are submitted before type actions; both sets are filled only by
        // delete(), so it must run first.
        domainDefinitionWorkSessionActionSubmitter.submit(domainTypeCollectionsToScheduleDelete, WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION);
        Set<DomainType> domainTypesToScheduleDelete = domainTypesDeleter.getDomainTypesToScheduleDelete();
        domainDefinitionWorkSessionActionSubmitter.submit(domainTypesToScheduleDelete, WorkSessionActionType.DELETE_DOMAIN_TYPE);
    }

    /**
     * A single-use helper whose sets are filled by delete() and read afterwards through the
     * getters.
     */
    private class DomainTypesDeleter {
        private final DomainImportContext domainImportContext;
        private final List<DomainType> domainTypesToDelete;
        /**
         * Collections the import already queued for deletion elsewhere; used only as a skip
         * filter.
         */
        private final Set<DomainTypeCollection> domainTypeCollectionsAlreadyDeleted = new HashSet<>();
        /**
         * Types still referenced by elements, which must be deleted through work-session actions
         * instead of being archived now.
         */
        private final Set<DomainType> domainTypesToScheduleDelete = new HashSet<>();
        private final Set<DomainTypeCollection> domainTypeCollectionsToScheduleDelete = new HashSet<>();

        private DomainTypesDeleter(DomainImportContext domainImportContext, List<DomainType> domainTypesToDelete,
                                   List<DomainTypeCollection> domainTypeCollectionsAlreadyDeleted) {
            this.domainImportContext = domainImportContext;
            // Copied into a private list because the element pass removes entries, and the
            // context's own list must stay unchanged.
            this.domainTypesToDelete = new LinkedList<>(domainTypesToDelete);
            this.domainTypeCollectionsAlreadyDeleted.addAll(domainTypeCollectionsAlreadyDeleted);
        }

        /**
         * Elements go first because that pass shrinks domainTypesToDelete, and the later steps
         * work on the shrunken list. Types still in use therefore keep their collections,
         * attributes and active state.
         */
        private void delete() {
            deleteDomainElements();
            deleteDomainTypeCollections();
            deleteDomainAttributes();
            deleteDomainTypes();
        }

        private void deleteDomainElements() {
            List<DomainElement> domainElementsToDelete = domainElementDao.findAllByActiveDomainTypes(domainTypesToDelete);
            for (DomainElement domainElement : domainElementsToDelete) {
                deleteDomainElement(domainElement);
            }
        }

        /**
         * Example: an element in collection C whose type is A and whose collection type is B. A
         * and B leave the delete list and enter the schedule set, and C is scheduled unless the
         * context already lists it. B is added to the schedule set whether or not it was on the
         * delete list.
         */
        private void deleteDomainElement(DomainElement domainElement) {
            Integer domainElementId = domainElement.getId();
            log.debug("Trying to delete DomainElement with id {}", domainElementId);
            DomainTypeCollection domainTypeCollection = domainElement.getCollection();
            DomainType domainType = domainTypeCollection.getType();
            if (domainTypesToDelete.remove(domainType)) {
                log.debug("Adding DomainType with id {} to schedule list and removing from delete list", domainType.getId());
                domainTypesToScheduleDelete.add(domainType);
            }
            DomainType collectionType = domainTypeCollection.getCollectionType();
            log.debug("Adding DomainType with id {} to schedule list and removing from delete list", collectionType.getId());
            domainTypesToDelete.remove(collectionType);
            domainTypesToScheduleDelete.add(collectionType);
            // If the collection is already in the context's delete list, the element itself is not
            // removed here.
            if (domainTypeCollectionsAlreadyDeleted.contains(domainTypeCollection)) {
                log.debug("DomainTypeCollection with id {} already deleted. Skipping.", domainTypeCollection.getId());
                return;
            }
            log.debug("Adding DomainTypeCollection with id {} to schedule list", domainTypeCollection.getId());
            domainTypeCollectionsToScheduleDelete.add(domainTypeCollection);
            // A work-session element for this element means it is already handled in a session, so
            // no direct removal or counter update happens.
            WorkSessionElement element = workSessionService.findElementByBaseElementId(MpElementType.DOMAIN_OBJECT, domainElement.getId());
            if (element != null) {
                log.debug("DomainElement with id {} already deleted. Skipping", domainElementId);
                return;
            }
            log.debug("Removing DomainElement with id {}", domainElementId);
            DomainElementDto domainElementDtoToDelete = domainElementConverter.toCompleteDto(domainElement);
            // The element is removed through the service using its full DTO and the import's
            // profile. Only this path increments the deleted-element counter.
            domainElementService.remove(domainElementDtoToDelete, domainImportContext.getProfileCode());
            domainImportContext.getDomainImportStatus().incrementElementDeleted();
        }

        private void deleteDomainTypeCollections() {
            // Only active collections whose collection type is still on the reduced delete list
            // are found. Collections already scheduled or listed by the context are skipped, and
            // the rest are archived in place.
            List<DomainTypeCollection> domainTypeCollectionsToDelete = domainTypeCollectionDao.findAllByCollectionTypeInAndArchiveFalse(domainTypesToDelete);
            for (DomainTypeCollection domainTypeCollection : domainTypeCollectionsToDelete) {
                if (domainTypeCollectionsToScheduleDelete.contains(domainTypeCollection)
                        || domainTypeCollectionsAlreadyDeleted.contains(domainTypeCollection)) {
                    log.debug("DomainTypeCollection with id {} already deleted. Skipping.", domainTypeCollection.getId());
                    continue;
                }
                log.debug("Deleting DomainTypeCollection with id {}", domainTypeCollection.getId());
                domainTypeCollection.archive();
                domainImportContext.getDomainImportStatus().incrementTypesCollectionDeleted();
            }
        }

        private void deleteDomainTypes() {
            for (DomainType domainType : domainTypesToDelete) {
                // merge returns the managed instance, so archive() acts on an entity tracked by
                // the current persistence context even if the list held a detached copy.
                domainType = entityManager.merge(domainType);
                log.debug("Deleting DomainType with id {}", domainType.getId());
                domainType.archive();
                domainImportContext.getDomainImportStatus().incrementTypeDeleted();
            }
        }

        private void deleteDomainAttributes() {
            // If the element pass moved every type to the schedule set, the list is empty and the
            // bulk DAO call is skipped.
            if (CollectionUtils.isNotEmpty(domainTypesToDelete)) {
                Date date = new Date();
                // One Date supplies both the archive timestamp and a "_" + millis suffix, so every
                // attribute archived in this call gets the same values. The returned count feeds
                // the import status.
                int deletedDomainAttributeCount = domainTypeAttributeDao.markAsArchivedByTypes(domainTypesToDelete, date, "_" + date.getTime());
                domainImportContext.getDomainImportStatus().addDeletedTypesAttributes(deletedDomainAttributeCount);
            }
        }

        public Set<DomainType> getDomainTypesToScheduleDelete() {
            return domainTypesToScheduleDelete;
        }

        public Set<DomainTypeCollection> getDomainTypeCollectionsToScheduleDelete() {
            return domainTypeCollectionsToScheduleDelete;
        }
    }
}
