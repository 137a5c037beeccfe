/*
 * Collects every reference that points at a domain element or at any descendant it reaches, within
 * the current work session and a given profile, and returns them as DTOs sorted by element path.
 * findReferencesOf starts a depth-first walk from one id. For each id, findReferencesFor resolves
 * the element's full path, queries references by that path, loads the element to pick its children
 * according to object state, and recurses into them. All of these steps append to one shared
 * output list. getFullReferencePath builds a reference's path by appending the resolved
 * collection/code token to its parent element's path.
 */
package pl.dormezo.mpp.mp.service.domain.impl;

import com.google.common.collect.Lists;

import io.oblevik.runtime.model.DomainTokenResolver;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainReferenceDao;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainReferenceService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Service used for references between domain elements. 
 *
 */
@Service
public class DomainReferenceServiceImpl implements DomainReferenceService {

    private final DomainElementService domainElementService;
    
    private final DomainElementDao deDao;
    
    private final DomainReferenceDao drDao;
    
    private final WorkSessionService workSessionService;

    @Autowired
    public DomainReferenceServiceImpl(DomainElementService domainElementService, DomainElementDao deDao, DomainReferenceDao drDao, 
            WorkSessionService workSessionService) {
        this.domainElementService = domainElementService;
        this.deDao = deDao;
        this.drDao = drDao;
        this.workSessionService = workSessionService;
    }

    @Transactional
    @Override
    public List<DomainReferenceDto> findReferencesOf(DomainElementBasicDto elementDto, String profileCode) {
        // find references with recursion

        Integer elementId = elementDto.getId();
        // The session id is read once and passed down, so every level of the recursive walk
        // queries the same work session.
        int sessionId = workSessionService.getWorkSessionId();

        List<DomainReference> allReferences = Lists.newArrayList();
        // The list must be mutable because findReferencesFor fills it as an out parameter. The
        // start list holds just the requested element's id.
        findReferencesFor(Lists.newArrayList(elementId), allReferences, sessionId, profileCode);

        // sort
        List<DomainReference> sortedReferences = sortReferences(allReferences);

        // return
        return MappersProvider.DOMAIN_REFERENCE_MAPPER.toDto(sortedReferences);
    }

    /**
     * Sorting is stable, so references with equal paths keep their walk order, which puts a
     * parent's references before its descendants'. A null element path would make the comparator
     * throw NullPointerException.
     */
    private List<DomainReference> sortReferences(List<DomainReference> allReferences) {
        return allReferences.stream()
                .sorted(Comparator.comparing(DomainReference::getElementPath))
                .collect(Collectors.toList());
    }

    /**
     * scans through all tree of references.
     *
     * @param elementsIds
     *            initial list of element ids to look for references 
     * @param references
     *            out parameter, list of references
     * @param sessionId
     *            working session id
     */
    private void findReferencesFor(List<Integer> elementsIds, List<DomainReference> references, int sessionId,
                                   String profileCode) {

        // The recursion ends only where an element's children list is empty. No set of visited ids
        // is kept, so an id reached twice contributes its references twice.
        for (Integer elementId : elementsIds) {
            String pathToElement = domainElementService.getFullPathToElement(elementId, false);
            List<DomainReference> referencesForElement = drDao.findReferencesForElement(pathToElement, sessionId, profileCode);

            // extract children's ids
            DomainElement element = deDao.findComplete(elementId);
            // Children are chosen by the element service from the fully loaded element's object
            // state, so this call decides how far the walk descends.
            List<Integer> childrenIds = domainElementService.getChildrenIdsAccordingToObjectState(element);

            references.addAll(referencesForElement);
            findReferencesFor(childrenIds, references, sessionId, profileCode);
        }
    }
    
    @Override
    @Transactional(readOnly = true)
    public String getFullReferencePath(DomainReferenceDto dto) {
        // The result is the parent element's full path with the token resolved from the
        // reference's collection code and code appended directly after it.
        String fullPathToElement = domainElementService.getFullPathToElement(dto.getParentId(), false);
        return fullPathToElement + DomainTokenResolver.resolveFullToken(dto.getCollectionCode(), dto.getCode());
    }
}
