/*
 * Turns the changed domain-object elements of the current work session into a forest of
 * DomainElementModel trees. getDomainConfiguration itself throws HyperonDomainException for any
 * input. The helpers form one pipeline. Session elements give a map from base (head) element ids
 * to their session copies. The loaded DTOs get their parent ids rewritten through that map, and an
 * optional tag filter narrows them. Each element is then hooked under its parent chain, using a
 * shared set of DomainElementModelExtra entries whose parents are created on demand. Entries with
 * a null parent are returned as roots.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.domain.HyperonDomainException;
import pl.dormezo.mpp.exception.domain.DomainElementNotFoundException;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.snapshot.job.exp.domain.DomainConfigExportService;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;
import pl.dormezo.mpp.snapshot.model.DomainElementsModel;
import pl.dormezo.mpp.snapshot.model.DomainModelFactory;

@Service
@Qualifier("sessionExport")
class DomainConfigSessionExportServiceImpl implements DomainConfigExportService {

    private static final Logger log = LoggerFactory.getLogger(DomainConfigSessionExportServiceImpl.class);
    /**
     * Source of the current work session, from which the changed domain-object elements are read.
     */
    private final WorkSessionService workSessionService;
    /**
     * Loads domain element DTOs: in bulk for session ids, and one at a time for parents missing
     * from the session list.
     */
    private final DomainElementService domainElementService;

    @Autowired
    DomainConfigSessionExportServiceImpl(WorkSessionService workSessionService,
                                         DomainElementService domainElementService) {
        this.workSessionService = workSessionService;
        this.domainElementService = domainElementService;
    }

    /**
     * Ignores both arguments and throws HyperonDomainException on every call, so no
     * DomainElementsModel is returned through this bean.
     */
    @Override
    public DomainElementsModel getDomainConfiguration(String profileCode, Set<String> tagsFilterName) {
        throw new HyperonDomainException("Session elements export from domain is not available");
    }

    /**
     * The id map is built first because both the parent rewrite and the tree build need it. An
     * empty tag set keeps every element; otherwise an element stays only when one of its tags is
     * in the set, e.g. filter {"a"} keeps tags ["b","a"] and drops ["b"]. Elements dropped here
     * can still come back as parents, since createParentModel falls back to loading missing
     * parents by id.
     */
    private List<DomainElementModel> processDomainElementTree(List<WorkSessionElement> collect, Set<String> tagsFilterName) {
        Map<Integer, Integer> mapOldToNewElementId = getMappingBetweenOldAndNewElementId(collect);
        List<DomainElementDto> domainElementsFromSession = getDomainElementsWithProperParentId(mapOldToNewElementId, collect);
        final List<DomainElementDto> filteredByTagsDomainElementsFromSession = domainElementsFromSession.stream().filter(element -> tagsFilterName.isEmpty() || intersects(element.getTagsName(), tagsFilterName))
                .collect(Collectors.toList());

        log.debug("start building tree for number of elements - {}", filteredByTagsDomainElementsFromSession.size());
        return buildTreeFor(filteredByTagsDomainElementsFromSession, mapOldToNewElementId);
    }

    /**
     * True as soon as one element tag is in the filter; an element with no tags never matches, and
     * a null tag list fails with NullPointerException.
     */
    private boolean intersects(List<String> elemTags, Set<String> filter) {
        return elemTags.stream().anyMatch(filter::contains);
    }

    private Set<Integer> getElementIdsFrom(List<WorkSessionElement> sessionElements) {
        return sessionElements.stream()
                .map(WorkSessionElement::getElementId)
                .collect(Collectors.toSet());
    }

    /**
     * Rewrites parent ids in place on the loaded DTOs, so later steps see session ids. Example:
     * with base id 10 copied to session id 25, a DTO whose parent is 10 gets parent 25, while a
     * parent of 7 that is not in the map stays 7.
     */
    private List<DomainElementDto> getDomainElementsWithProperParentId(Map<Integer, Integer> headIdAndSessionIdMap,
                                                                       List<WorkSessionElement> sessionElements) {
        List<DomainElementDto> elementsByIds = getDomainElementDtosFor(sessionElements);
        for (DomainElementDto elementsById : elementsByIds) {
            Integer parentId = elementsById.getParentId();
            Integer mappedParentId = getSessionOrHeadParentId(elementsById, headIdAndSessionIdMap);
            if (!Objects.equals(mappedParentId, parentId)) {
                elementsById.setParentId(mappedParentId);
                log.debug("Found proper parent id {} for current parent {} of domain element {}", mappedParentId,
                        parentId, elementsById.getCode());
            } else {
                log.debug("No need for parent change for {} of domain element {}", parentId, elementsById.getCode());
            }
        }
        return elementsByIds;
    }

    private List<DomainElementDto> getDomainElementDtosFor(List<WorkSessionElement> sessionElements) {
        Set<Integer> elementIds = getElementIdsFrom(sessionElements);

        return domainElementService.findElementsByIds(elementIds);
    }

    private DomainElementsModel buildResult(String profileCode, List<DomainElementModel> tree) {
        DomainElementsModel result = new DomainElementsModel(profileCode);
        result.addRootElements(tree);
        return result;
    }

    /**
     * Maps each base (head) element id to the id of its copy in the session; elements without a
     * base id are left out. Collectors.toMap throws IllegalStateException if two session elements
     * share a base id.
     */
    private Map<Integer, Integer> getMappingBetweenOldAndNewElementId(List<WorkSessionElement> collect) {
        return collect.stream()
                .filter(e -> e.getBaseElementId() != null)
                .collect(Collectors.toMap(WorkSessionElement::getBaseElementId, WorkSessionElement::getElementId));
    }

    private Optional<DomainElementDto> findParentWithin(Integer parentId, List<DomainElementDto> domainElements) {
        return domainElements.stream().filter(d -> Objects.equals(d.getId(), parentId))
                .findFirst();
    }

    /**
     * Each element is wrapped with its remapped parent id. Elements whose model reports root and
     * are not yet in the set go in directly; the rest are walked upward by buildWholeBranchFor,
     * which adds to the set only the parents it creates, while the element itself is attached as a
     * child model. The set compares only element id and parent id, so a fresh wrapper for ids
     * already present counts as the same entry.
     */
    private List<DomainElementModel> buildTreeFor(List<DomainElementDto> sessionDomainElements, Map<Integer,
            Integer> headIdAndSessionIdMap) {
        Set<DomainElementModelExtra> processedDomainElements = new HashSet<>();
        for (DomainElementDto dto : sessionDomainElements) {
            Integer calculatedParentId = getSessionOrHeadParentId(dto, headIdAndSessionIdMap);
            DomainElementModelExtra currentDomainElement = new DomainElementModelExtra(dto, calculatedParentId);
            if (currentDomainElement.isRoot() && !processedDomainElements.contains(currentDomainElement)) {
                processedDomainElements.add(currentDomainElement);
            } else {
                buildWholeBranchFor(currentDomainElement, sessionDomainElements, headIdAndSessionIdMap, processedDomainElements);
            }
        }
        return getOnlyRootElements(processedDomainElements);
    }

    /**
     * Keeps entries with a null parent id; their models already carry descendants in their
     * children lists. The result order follows HashSet iteration, which is unspecified.
     */
    private List<DomainElementModel> getOnlyRootElements(Set<DomainElementModelExtra> parentIdAndModel) {
        return parentIdAndModel.stream()
                .filter(e -> e.getParentId() == null)
                .map(DomainElementModelExtra::getModel)
                .collect(Collectors.toList());
    }

    /**
     * Each step attaches the element's model to its parent's children, unless an equal model is
     * already there, then repeats with the parent. It stops at the first wrapper whose parent id
     * is null, so parent chains must end in null; a chain that loops back would recurse until the
     * stack runs out.
     */
    private void buildWholeBranchFor(DomainElementModelExtra currentDomainElement, List<DomainElementDto> sessionDomainElements,
                                     Map<Integer, Integer> headIdAndSessionIdMap, Set<DomainElementModelExtra> processedDomainElements) {
        log.debug("build branch for: {}", currentDomainElement);
        if (ifDomainElementIsRoot(currentDomainElement)) {
            log.debug("break recursion, since element is root: {}", currentDomainElement);
            return;
        }

        DomainElementModelExtra parent = getParent(currentDomainElement.getParentId(), sessionDomainElements,
                headIdAndSessionIdMap, processedDomainElements);
        log.debug("Current parent  {}", parent);
        if (!parent.getModel().getChildren().contains(currentDomainElement.getModel())) {
            parent.getModel().getChildren().add(currentDomainElement.getModel());
        }
        buildWholeBranchFor(parent, sessionDomainElements, headIdAndSessionIdMap, processedDomainElements);
    }

    /**
     * The parent id is remapped once more, then looked up by element id in the shared set, so
     * siblings attach to one parent model. A missing parent is created and added to the set at
     * once so later lookups reuse it.
     */
    private DomainElementModelExtra getParent(Integer parentId, List<DomainElementDto> sessionDomainElements,
                                              Map<Integer, Integer> headIdAndSessionIdMap,
                                              Set<DomainElementModelExtra> processedDomainElements) {

        Integer calculatedParentId = getSessionOrHeadParentId(parentId, headIdAndSessionIdMap);


        return processedDomainElements.stream()
                .filter(e -> Objects.equals(e.elementId, calculatedParentId))
                .findFirst()
                .orElseGet(() -> {
                    DomainElementModelExtra modelForParent = createParentModel(sessionDomainElements, headIdAndSessionIdMap, calculatedParentId);
                    log.debug("Created parent: {}", modelForParent);
                    processedDomainElements.add(modelForParent);
                    return modelForParent;
                });
    }

    /**
     * Prefers the DTO from the session list, whose parent id was already rewritten; otherwise
     * loads it by id, throwing DomainElementNotFoundException if it does not exist. The parent's
     * own parent id is remapped too, so the next step up also lands on session copies.
     */
    private DomainElementModelExtra createParentModel(List<DomainElementDto> sessionDomainElements,
                                                      Map<Integer, Integer> headIdAndSessionIdMap, Integer calculatedParentId) {
        DomainElementDto parentWithin =
                findParentWithin(calculatedParentId, sessionDomainElements)
                        .orElseGet(() -> findElementBy(calculatedParentId));
        return new DomainElementModelExtra(parentWithin, getSessionOrHeadParentId(parentWithin, headIdAndSessionIdMap));
    }

    private Integer getSessionOrHeadParentId(DomainElementDto domainElementDto, Map<Integer, Integer> headIdAndSessionIdMap) {
        return getSessionOrHeadParentId(domainElementDto.getParentId(), headIdAndSessionIdMap);
    }

    /**
     * Returns the session id when parentId is a base id copied into the session, else parentId
     * unchanged: with 10 mapped to 25, 10 gives 25 and 7 gives 7.
     */
    private Integer getSessionOrHeadParentId(Integer parentId, Map<Integer, Integer> headIdAndSessionIdMap) {
        return headIdAndSessionIdMap.getOrDefault(parentId, parentId);
    }

    private boolean ifDomainElementIsRoot(DomainElementModelExtra currentDomainElement) {
        return currentDomainElement.getParentId() == null;
    }

    private DomainElementDto findElementBy(Integer id) {
        return domainElementService.findElementById(id)
                .orElseThrow(() -> new DomainElementNotFoundException(id));
    }

    /**
     * Keeps only domain-object elements whose operation is a change. A missing session or element
     * list gives an empty list rather than null.
     */
    private List<WorkSessionElement> findAllDomainElementsFromSession() {
        final WorkSession workSession = workSessionService.getWorkSession(false);
        if (workSession != null && workSession.getElements() != null) {
            return workSession.getElements().stream()
                    .filter(e -> e.getElementType() == MpElementType.DOMAIN_OBJECT)
                    .filter(e -> e.getOperation().isChange())
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Pairs a built model with its element id and computed parent id. Equality, hash code and
     * toString leave the model out, so set membership depends only on the two ids and debug logs
     * print just those.
     */
    @EqualsAndHashCode(exclude = "model")
    @ToString(exclude = "model")
    private final class DomainElementModelExtra {
        private final DomainElementModel model;
        /**
         * A primitive int, so a DTO with a null id fails with NullPointerException when unboxed in
         * the constructor.
         */
        private final int elementId;
        private final Integer parentId;

        private DomainElementModelExtra(DomainElementDto dto, Integer parentId) {
            this.model = DomainModelFactory.create(dto);
            this.elementId = dto.getId();
            this.parentId = parentId;
        }

        /**
         * Root status here comes from the model built by DomainModelFactory, whereas
         * getOnlyRootElements and ifDomainElementIsRoot test parentId for null.
         */
        boolean isRoot() {
            return model.isRoot();
        }

        public DomainElementModel getModel() {
            return model;
        }

        public int getElementId() {
            return elementId;
        }

        public Integer getParentId() {
            return parentId;
        }
    }
}
