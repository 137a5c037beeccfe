/*
 * A Spring service that answers path questions about the context model by delegating to
 * ContextTypesDefinitionService. isCollection and isSubPath answers are cached per path and
 * profile pair, while getType is passed straight through. The two invalidate methods have empty
 * bodies and act only through their annotations, each clearing every entry of its cache.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.context.ContextInspector;

@Service
public class ContextInspectorImpl implements ContextInspector {

    private final ContextTypesDefinitionService service;

    @Override
    @Cacheable(cacheNames = {"context.isCollection"})
    public boolean isCollection(String path, String currentProfileCode) {
        // Cached under "context.isCollection", so changes to the model are seen here only after
        // invalidateIsCollectionCache is called.
        return service.isCollection(path, currentProfileCode);
    }

    @Override
    @Cacheable(cacheNames = {"context.isSubpath"})
    public boolean isSubPath(String path, String currentProfileCode) {
        return service.isSubPath(path, currentProfileCode);
    }

    @Override
    @CacheEvict(cacheNames = {"context.isCollection"}, allEntries = true)
    public void invalidateIsCollectionCache() {
        // Nothing runs here. Eviction comes from the annotation, which applies when the call goes
        // through the Spring proxy rather than from inside this class.
        return;
    }

    @Override
    @CacheEvict(cacheNames = {"context.isSubpath"}, allEntries = true)
    public void invalidateIsSubPathCache() {
        return;
    }

    @Override
    public String getType(String path, String currentProfileCode) {
        return service.getType(path, currentProfileCode);
    }

    public ContextInspectorImpl(ContextTypesDefinitionService service) {
        this.service = service;
    }
}
