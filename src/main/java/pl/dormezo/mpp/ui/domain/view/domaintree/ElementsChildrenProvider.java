/*
 * Supplies the children of an element node in the domain tree. It asks DomainCacheService for the
 * sub-collections under the node's full path for the current profile.
 * CollectionChildrenProvider.convertToNode then filters them and builds collection nodes, inlining
 * the elements of invisible ones, so the two providers together expand the tree recursively.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementPresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.tree.TreeNodeChildrenProvider;

@Component
public class ElementsChildrenProvider implements TreeNodeChildrenProvider {

    @Autowired
    private DomainCacheService dCacheService;

    @Autowired
    private CollectionChildrenProvider collectionProvider;

    @Override
    public List<TreeNode> getChildren(TreeNode parentNode, DomainFilter filter) {
        List<TreeNode> result = new ArrayList<>();
        List<DomainTreeElementDto> collections = dCacheService.findSubCollections(parentNode.getFullPath(), LoginHelper.getCurrentProfileCode());
        // The element's full path serves both for the lookup and as the parent path for filter
        // checks and element lookups in convertToNode.
        collectionProvider.convertToNode(collections, result, parentNode.getFullPath(), filter);
        return result;
    }

    @Override
    public Class<? extends ShowablePresenter> getPresenterClass() {
        return DomainElementPresenter.class;
    }
}
