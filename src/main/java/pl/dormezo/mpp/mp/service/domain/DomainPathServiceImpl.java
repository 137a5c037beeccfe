/*
 * Lists domain paths for a profile by walking the object tree down from the cached root at "/".
 * setup stores the cache in a field that getAll reads, so calling getAll before setup returns an
 * empty list instead of failing. The walk is a depth-first recursion that shares one result list
 * and one visited map, keyed by object id, across all calls. An object reached twice, for example
 * through a cycle, is expanded only once. Each visited object with a non-empty code adds its own
 * path. Each child that its parent maps to a reference collection code adds an extra path made of
 * the parent path, a separator and a resolved token.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;
import io.oblevik.runtime.core.domain.DomainCache;
import io.oblevik.runtime.model.DomainTokenResolver;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectImpl;

@Service
@Slf4j
public class DomainPathServiceImpl implements DomainPathService {

    /**
     * Null until setup is called; getDomain checks for null and then yields nothing.
     */
    private DomainCache domainCache;

    @Override
    public void setup(DomainCache domainCache) {
        this.domainCache = domainCache;
        log.info("domain cache setup finished, ready to use");
    }

    @Override
    public Collection<String> getAll(String profileCode) {
        log.info("getting all paths for profile code:{}", profileCode);

        // The root is looked up at "/" and cast, so a root of another DomainObject type
        // throws ClassCastException. If there is no cache or no root, the result is an empty list.
        List<String> paths = getDomain(profileCode, "/")
                .map(root -> getAllPaths((DomainObjectImpl) root))
                .orElse(Collections.emptyList());

        log.info("found {} paths", paths.size());
        return paths;
    }

    private List<String> getAllPaths(DomainObjectImpl root) {
        List<String> result = new ArrayList<>();
        findAllPaths(root, result, new HashMap<>());
        return result;
    }

    /**
     * The null and visited checks come before marking, so each id is expanded at most once per
     * getAll call.
     */
    private void findAllPaths(DomainObjectImpl parent, List<String> result, Map<Integer, Boolean> visited) {

        if (noFurtherActionPossible(parent, visited)) {
            logNoFurtherActionCause(parent);
            return;
        }

        markElementAsVisited(parent.getId(), visited);

        String path = parent.getPath();

        // An object with a null or empty code adds no path of its own, but its children are still
        // walked.
        if (StringUtils.isNotEmpty(parent.getCode())) {
            log.debug("adding path:{}", path);
            result.add(path);
        }

        for (DomainObjectImpl child : parent.getChildren()) {
            // The reference path is added before recursing and even when the child was already
            // visited, so one child can yield several reference paths through different parents.
            parent.getReferenceCollectionCode(child.getId())
                    .ifPresent(collectionCode -> addReferencePath(result, path, child, collectionCode));

            findAllPaths(child, result, visited);
        }
    }

    private void logNoFurtherActionCause(DomainObjectImpl parent) {
        if (Objects.isNull(parent)) {
            log.trace("no further action possible because of null domain element");
        } else {
            log.trace("no further action possible for element:{}", parent.getId());
        }
    }

    private void addReferencePath(List<String> result, String path, DomainObjectImpl child, String collectionCode) {

        log.debug("found reference, id:{}", child.getId());

        String referencePath = createReferencePath(path, child, collectionCode);
        log.debug("adding reference path:{}", referencePath);
        result.add(referencePath);
    }

    private String createReferencePath(String parentPath, DomainObjectImpl child, String collectionCode) {
        return getParentPathWithSeparator(parentPath) + DomainTokenResolver.resolveFullToken(collectionCode, child.getCode());
    }

    /**
     * Example: "/a" becomes "/a/", "/a/" is kept as is, and a null path becomes "/".
     */
    private String getParentPathWithSeparator(String parentPath) {
        if (Objects.isNull(parentPath)) {
            return "/";
        }

        return parentPath.endsWith("/") ? parentPath : (parentPath + "/");
    }

    private boolean noFurtherActionPossible(DomainObjectImpl domainObject, Map<Integer, Boolean> visited) {
        return domainObject == null || isElementAlreadyVisited(visited, domainObject.getId());
    }

    private boolean isElementAlreadyVisited(Map<Integer, Boolean> visited, Integer elementId) {
        // An absent id maps to null and counts as not visited; the null check avoids unboxing a
        // null Boolean.
        return visited.get(elementId) != null && visited.get(elementId);
    }

    private void markElementAsVisited(Integer elementId, Map<Integer, Boolean> visited) {
        log.trace("marking element:{} as visited", elementId);
        visited.put(elementId, true);
    }

    /**
     * A missing cache and a null lookup result both give an empty Optional.
     */
    private Optional<DomainObject> getDomain(String profileCode, String objectPath) {
        if (domainCache != null) {
            return Optional.ofNullable(domainCache.getDomain(profileCode, objectPath));
        }
        return Optional.empty();
    }
}
