/*
 * Exports a profile's domain tree as a DomainElementsModel, with root element models plus a
 * separate list of element versions for region-bound collections. getDomainConfiguration loads the
 * whole domain and starts createDomainModel. That method walks children recursively, keeps those
 * that match the tag filter or lead to a match, and turns children that their parent holds as
 * references into reference models. Region-bound children are routed through processOtherVersions
 * and buildChildOtherVersions, which fetch every version from the element service. The walk shares
 * a processed-collection set, so each region/collection pair is fetched once, and one path stack,
 * where every push is paired with a pop.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain.impl;

import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.DomainObjectTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Value;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementWorkSessionAwareService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.snapshot.job.exp.domain.DomainConfigExportService;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;
import pl.dormezo.mpp.snapshot.model.DomainElementRefModel;
import pl.dormezo.mpp.snapshot.model.DomainElementsModel;
import pl.dormezo.mpp.snapshot.model.DomainModelFactory;

@Service
@Qualifier("fullExport")
public class DomainConfigExportServiceImpl implements DomainConfigExportService {

    /**
     * Stack of path segments shared across one export walk; join gives them bottom to top, so
     * pushing "a" then "b" yields "a/b". Models created through DomainModelFactory receive the
     * instance as it stands at that moment, so an unpaired add or pop shifts the path of every
     * later model.
     */
    @Data
    public static class RelativePathPreparer {
        private final Stack<String> stack = new Stack<>();

        void add(String path) {
            stack.push(path);
        }

        void pop() {
            stack.pop();
        }

        public String join() {
            return String.join("/", this.stack);
        }
    }

    private final DomainCacheService domainCacheService;
    private final RegionService regionService;
    private final DomainElementWorkSessionAwareService domainElementService;
    /**
     * Path passed to the cache service to load the domain from its root, so the walk covers the
     * whole tree.
     */
    private static final String DOMAIN_ROOT_PATH = "/";

    @Autowired
    DomainConfigExportServiceImpl(DomainCacheService domainCacheService,
                                  RegionService regionService,
                                  DomainElementWorkSessionAwareService domainElementService) {
        this.domainCacheService = domainCacheService;
        this.regionService = regionService;
        this.domainElementService = domainElementService;
    }

    /**
     * A missing domain still yields a model carrying just the profile code. Otherwise the set, the
     * list and the path stack built here are shared by the whole recursive walk.
     */
    @Override
    public DomainElementsModel getDomainConfiguration(String profileCode, Set<String> tagsFilterName) {
        DomainElementsModel result = new DomainElementsModel(profileCode);
        DomainObjectImpl domain = domainCacheService.getDomainForProfileWithAllVersions(profileCode, DOMAIN_ROOT_PATH);
        if (domainConfigurationExists(domain)) {
            Map<String, Integer> mapOfRegionCodeAndActiveVersion = getRegionAndActiveVersion(profileCode);
            Set<ProcessedCollection> processedCollectionsIds = new HashSet<>();
            Collection<DomainElementModel> otherVersionsForPath = new ArrayList<>();
            CreateDomainResult createDomainResult = createDomainModel(domain, otherVersionsForPath, mapOfRegionCodeAndActiveVersion, processedCollectionsIds, tagsFilterName, new RelativePathPreparer());
            result.addRootElements(createDomainResult.getModels());
            result.addOtherVersionElements(otherVersionsForPath);
        }
        return result;
    }

    @Value
    static class ProcessedCollection {
        String regionCode;
        Integer collectionId;
    }

    /**
     * Maps each region code visible to the profile to its switched version; Collectors.toMap
     * throws IllegalStateException if the service returns one code twice.
     */
    private Map<String, Integer> getRegionAndActiveVersion(String profileCode) {
        List<RegionMyViewDto> userActiveRegions = regionService.getAllRegionsMyViewBy(profileCode);
        return userActiveRegions.stream()
                .collect(Collectors.toMap(RegionDto::getCode, r -> Integer.valueOf(r.getSwitchedVersion())));
    }

    private boolean domainConfigurationExists(DomainObjectImpl domain) {
        return domain != null;
    }

    /**
     * Recursive step over one parent. The parent's collection code stays on the path only while
     * its children are handled. The returned flag tells the caller whether any added child carries
     * a filter tag itself.
     */
    private CreateDomainResult createDomainModel(DomainObjectImpl parent, Collection<DomainElementModel> otherVersionsForPath,
                                                 Map<String, Integer> mapOfRegionCodeAndActiveVersion, Set<ProcessedCollection> processedCollectionsIds,
                                                 Set<String> tagsFilterName, RelativePathPreparer relativePath) {
        Collection<DomainElementModel> models = new ArrayList<>();
        Collection<DomainObjectImpl> addedObjects = new ArrayList<>();
        Collection<DomainElementRefModel> references = new ArrayList<>();
        String collectionType = parent.getCollectionCodeOrNull();
        if (collectionType != null) {
            relativePath.add(collectionType);
        }
        for (DomainObjectImpl child : parent.getChildren()) {
            // An empty filter lets every child through.
            boolean childFulfilsFilter = tagsFilterName.isEmpty() || intersects(child.getTagsName(), tagsFilterName);
            // Collecting other versions does not depend on the tag filter or on whether the child
            // later becomes a reference.
            if (containsRegion(child)) {
                processOtherVersions(parent, otherVersionsForPath, child, mapOfRegionCodeAndActiveVersion, processedCollectionsIds, relativePath);
            }
            // Children of the root are never turned into references, and children failing the
            // filter are never checked for references.
            if (!parent.isRoot() && childFulfilsFilter) {
                Collection<DomainElementRefModel> childReferences = getReferencesFromChild(parent, child);
                if (!childReferences.isEmpty()) {
                    references.addAll(childReferences);
                    // A referenced child shows up only as a reference, so its subtree is neither
                    // walked nor modelled.
                    continue;
                }
            }
            CreateDomainResult createDomainResult = createDomainModel(child, otherVersionsForPath, mapOfRegionCodeAndActiveVersion, processedCollectionsIds, tagsFilterName, relativePath);
            boolean childChildsFulfilsFilter = createDomainResult.isFulfilsTagsFilter();
            // A child is kept when it matches itself or when the recursion reports a matching
            // child below it. With filter {"x"}, an untagged child whose own child is tagged "x"
            // gets flag true back and is kept with that grandchild as its child.
            if (childFulfilsFilter || childChildsFulfilsFilter) {
                DomainElementModel model = DomainModelFactory.create(child)
                        .addReferences(createDomainResult.getReferences())
                        .addChildren(createDomainResult.getModels());
                models.add(model);
                addedObjects.add(child);
            }
        }
        if (collectionType != null) {
            relativePath.pop();
        }
        // With an empty filter this is always false, because no tag is contained in an empty set;
        // parents don't rely on it then, since every child already passes.
        boolean fulfilsTagsFilter = addedObjects.stream().anyMatch(o -> intersects(o.getTagsName(), tagsFilterName));
        return new CreateDomainResult(models, references, fulfilsTagsFilter);
    }

    private boolean intersects(List<String> elemTagsName, Set<String> filter) {
        // A null tag list counts as no match.
        return elemTagsName != null && elemTagsName.stream().anyMatch(filter::contains);
    }

    private boolean containsRegion(DomainObjectImpl child) {
        // A region object with a blank code counts as no region.
        return child.getRegion() != null && StringUtils.isNotBlank(child.getRegion().getRegionCode());
    }

    private List<DomainElementDto> fetchDomainElementsBasedOn(Integer collectionId, String regionCode, Integer parentId,
                                                              Map<String, Integer> mapOfRegionCodeAndActiveVersion) {
        return domainElementService.getAllElementsInAllVersionsWithoutUnassigned(collectionId, parentId, regionCode, mapOfRegionCodeAndActiveVersion);
    }

    /**
     * One reference is produced per child type of the parent's type collection that shares the
     * child's collection type and under whose code the parent lists the child's id. An empty
     * result means the child is handled as an ordinary element.
     */
    private Collection<DomainElementRefModel> getReferencesFromChild(DomainObjectImpl parent, DomainObjectImpl child) {
        Collection<DomainElementRefModel> references = new ArrayList<>();
        for (DomainObjectType childrenType : parent.getTypeCollection().getChildrenTypes()) {
            if (this.isSameType(child, childrenType) && parent.isReferenceInCollection(childrenType.getCode(), child.getId())) {
                references.add(new DomainElementRefModel(childrenType.getCode(), child.getTypeCode(), child.getCode(), child.getPath(), child.getTagsName()));
            }
        }
        return references;
    }

    /**
     * The parent's code is pushed for the duration of the fetch, so version models get a path
     * ending in that code. Both the early return and the normal exit pop it.
     */
    private void processOtherVersions(DomainObjectImpl parent, Collection<DomainElementModel> otherVersionsForPath, DomainObjectImpl child,
                                      Map<String, Integer> mapOfRegionCodeAndActiveVersion, Set<ProcessedCollection> processedCollections,
                                      RelativePathPreparer relativePath) {
        relativePath.add(parent.getCode());
        // The cast throws ClassCastException when the child's collection is another
        // DomainObjectType implementation.
        DomainObjectTypeImpl collection = (DomainObjectTypeImpl) child.getCollection();
        if (wasCollectionAlreadyProcessed(processedCollections, collection, child)) {
            relativePath.pop();
            return;
        }
        // Callers must have checked containsRegion, since the region is dereferenced here without
        // a null check.
        List<DomainElementModel> parentDomainElements = buildChildOtherVersions(collection.getId(), mapOfRegionCodeAndActiveVersion, processedCollections, child.getRegion().getRegionCode(), child.getParentId(), relativePath);
        if (!parentDomainElements.isEmpty()) {
            otherVersionsForPath.addAll(parentDomainElements);
        }
        relativePath.pop();
    }

    private boolean wasCollectionAlreadyProcessed(Set<ProcessedCollection> processedCollectionsIds, DomainObjectTypeImpl collection, DomainObjectImpl child) {
        return processedCollectionsIds.contains(new ProcessedCollection(child.getRegion().getRegionCode(), collection.getId()));
    }

    /**
     * Fetches all versions of one collection under a parent in a region and models each one with
     * the current path. The element's own children are then grouped by collection, and each group
     * is built recursively with the element id as the new parent.
     */
    private List<DomainElementModel> buildChildOtherVersions(Integer collectionId, Map<String, Integer> mapOfRegionCodeAndActiveVersion,
                                                             Set<ProcessedCollection> processedCollections, String regionCode, Integer parentId, RelativePathPreparer relativePath) {
        List<DomainElementDto> allVersions = fetchDomainElementsBasedOn(collectionId, regionCode, parentId, mapOfRegionCodeAndActiveVersion);
        List<DomainElementModel> result = new ArrayList<>();
        for (DomainElementDto elementDto : allVersions) {
            DomainElementModel domainElementModel = DomainModelFactory.create(elementDto, relativePath);
            List<DomainElementDto> children = domainElementService.findAllChildElements(elementDto.getId());
            if (!children.isEmpty()) {
                Map<Integer, String> collectionsIdsAndRegionCodes = groupByCollectionIdsForRegionCodes(children, relativePath);
                for (Map.Entry<Integer, String> entry : collectionsIdsAndRegionCodes.entrySet()) {
                    List<DomainElementModel> domainElementModels = buildChildOtherVersions(entry.getKey(), mapOfRegionCodeAndActiveVersion, processedCollections, entry.getValue(), elementDto.getId(), relativePath);
                    domainElementModel.addChildren(domainElementModels);
                }
                // Child pairs are marked even when their recursive fetch returned nothing; in that
                // case the loop below never reached its own marking line.
                collectionsIdsAndRegionCodes.forEach((k, v) -> processedCollections.add(new ProcessedCollection(v, k)));
            }
            result.add(domainElementModel);
            // The pair is marked only after at least one element is modelled, so an empty fetch
            // leaves it open for a later sibling.
            processedCollections.add(new ProcessedCollection(regionCode, collectionId));
        }
        return result;
    }

    private Map<Integer, String> groupByCollectionIdsForRegionCodes(List<DomainElementDto> children, RelativePathPreparer relativePath) {
        // Models are built only to read collection id and region code. Because the map is keyed by
        // collection id, children of one collection under different region codes collapse to the
        // first one's region.
        return children.stream()
                .map(domainElement -> DomainModelFactory.create(domainElement, relativePath))
                //can be different versions so duplicated keys can occur here e.g. instrument.1 and instrument.2
                //so we take first one here because we need only collectionId and regionCode.
                .collect(Collectors.toMap(DomainElementModel::getCollectionId, DomainElementModel::getRegionCode, (oldKey, newKey) -> oldKey));
    }

    private boolean isSameType(DomainObjectImpl child, DomainObjectType childrenType) {
        //collectionType for child and childrenType has to be the same
        return Objects.equals(child.getCollection().getCollectionType(), childrenType.getCollectionType());
    }

    /**
     * models holds the children that were kept, references holds the children replaced by
     * reference models, and the flag feeds the parent's keep decision.
     */
    @Value
    class CreateDomainResult {
        Collection<DomainElementModel> models;
        Collection<DomainElementRefModel> references;
        boolean fulfilsTagsFilter;
    }
}
