/*
 * Builds a path-keyed map of domain type collections by walking depth-first from a root type id.
 * The constructor groups collections by owning type id, and the walk follows each collection into
 * its element type's own collections, extending the path at every level. A stack of collection
 * type ids on the current branch stops cycles: a child whose type is already on that branch is
 * recorded but not descended into. Results pile up in one shared map, so a second call adds to the
 * first call's entries.
 */
package pl.dormezo.mpp.mp.service.domain;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.domain.xml.CollectionPathBuilder;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

/**
 * Helper klasa do przeszukiwania budowania drzewa z dostępnych typów defekcji
 */
class DomainTypeCollectionGraph {
    private static final Logger log = LoggerFactory.getLogger(DomainTypeCollectionGraph.class);

    /**
     * Keyed by the owning type id; an owning type with several collections keeps all of them.
     */
    private Multimap<Integer, DomainTypeCollectionDto> adjacency = ArrayListMultimap.create();
    /**
     * Insertion order puts each entry before its descendants; a repeated path replaces the value
     * but keeps its first position.
     */
    private Map<String, DomainTypeCollectionDto> collectionByPath = new LinkedHashMap<>();

    DomainTypeCollectionGraph(Collection<DomainTypeCollectionDto> collections) {
        for (DomainTypeCollectionDto collection : collections) {
            adjacency.put(collection.getTypeId(), collection);
        }
    }

    /**
     * Przeszukuje do głębi oraz budujemy ciąg wskazujący drogę do aktualnego elementu
     * Zwracana mapa posiada klucz w postaci od wyznaczonej ścieżki do elementu, zaś jako wartość mapa przechowuje wskazany obiekt.
     * Ścieżka do elementu i same obiekty zostają umieszczone w kolejności umożliwiającej tworzenie struktury HyperonDomainTypeCollection
     *
     * @param rootId id roota
     */
    Map<String, DomainTypeCollectionDto> collectDomainTypeCollectionByPath(Integer rootId) {
        // Only the stack is fresh per call; the result map is not cleared.
        collectDomainTypeCollectionByPathDFS(rootId, "", new ArrayDeque<>());
        return collectionByPath;
    }

    private void collectDomainTypeCollectionByPathDFS(Integer parentNodeId, String parentPath, Deque<Integer> visitedStack) {
        Collection<DomainTypeCollectionDto> children = adjacency.get(parentNodeId);
        // A null or empty lookup makes this node a leaf.
        if (hasNoChildren(children)) {
            if (log.isDebugEnabled()) {
                log.debug("returning because of empty children list, parentNodeId: {}, path:{}", parentNodeId, parentPath);
            }
            return;
        }
        for (DomainTypeCollectionDto child : children) {
            int childCollectionTypeId = child.getCollectionTypeId();
            int parentTypeId = child.getTypeId();
            String childCollectionCode = child.getCode();
            String parentTypeCode = child.getTypeCode();
            String path = buildPath(child.getCode(), child.getTypeCode(), parentPath);
            // Example: type A holding a collection of type A is added from the root, then met
            // again one level down with a doubled path, recorded there without recursion.
            if (!visitedStack.contains(childCollectionTypeId)) {
                if (log.isDebugEnabled()) {
                    log.debug("adding  path:{}, collection:{}, with id: {}, parent:{}, with id:{}",
                            path, childCollectionCode, childCollectionTypeId, parentTypeCode, parentTypeId);
                }
                visitedStack.addFirst(childCollectionTypeId);
                collectionByPath.put(path, child);
                collectDomainTypeCollectionByPathDFS(childCollectionTypeId, path, visitedStack);
                // Popping after recursion limits the stack to the current branch, so separate
                // branches may still revisit a type.
                visitedStack.removeFirst();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("collection: {},with id: {}(parent:{}, par_id:{}) is already on stack(domain cycle or type has has collection typed same as itself)",
                            childCollectionCode, childCollectionTypeId, parentTypeCode, parentTypeId);
                }
                collectionByPath.put(path, child);
            }
        }
    }

    private String buildPath(String code, String collectionTypeCode, String parentPath) {
        // The new segment is appended directly to the parent path; no separator is added here.
        return parentPath + CollectionPathBuilder.getCollectionPath(code, collectionTypeCode);
    }

    private boolean hasNoChildren(Collection<DomainTypeCollectionDto> children) {
        return CollectionUtils.isEmpty(children);
    }

}
