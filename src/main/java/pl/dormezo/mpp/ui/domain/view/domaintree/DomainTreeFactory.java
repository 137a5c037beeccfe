/*
 * Builds the root nodes of the domain tree. Root-type collections are fetched from
 * DomainCacheService for the filter text and the current profile, then turned into TreeNodes by
 * NodeChildrenProviderFactory with "/" as the parent path. One instance exists per Vaadin UI.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.tree.TreeNode;

@UIScope
@SpringComponent
public class DomainTreeFactory {

    private final GuiStorage guiStorage;
    private final DomainCacheService dCacheService;
    private final NodeChildrenProviderFactory collectionProvider;

    public List<TreeNode> buildStructure(DomainFilter filter) {
        List<DomainTreeElementDto> rootTypes = dCacheService.findCollectionOfRootType(false, filter.getFilter(), guiStorage.getCurrentProfileCode());
        // The profile code passed here is captured by every child provider created below, so the
        // whole subtree loads for this profile.
        return collectionProvider.convertToNode(rootTypes, "/", filter, guiStorage.getCurrentProfileCode());
    }

    public DomainTreeFactory(GuiStorage guiStorage, DomainCacheService dCacheService, NodeChildrenProviderFactory collectionProvider) {
        this.guiStorage = guiStorage;
        this.dCacheService = dCacheService;
        this.collectionProvider = collectionProvider;
    }
}
