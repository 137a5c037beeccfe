/*
 * Creates the child loaders for the two node kinds and turns service DTOs into TreeNodes.
 * Collection nodes load their elements through findCollectionElements, and element nodes load
 * their sub-collections through findSubCollections and convertToNode. Every node created here gets
 * a new provider bound to the profile code, so levels alternate collection, element, collection as
 * the tree expands. Invisible collections are flattened: their elements go straight into the
 * parent's list, with the collection code as a prefix.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import io.oblevik.runtime.model.DomainTokenResolver;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementReferenceDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.collection.PathResolver;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementPresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;

@Component
public class NodeChildrenProviderFactory {

    private final DomainCacheService dCacheService;

    public NodeChildrenProviderFactory(DomainCacheService dCacheService) {
        this.dCacheService = dCacheService;
    }

    public NodeChildrenProvider getCollectionProvider(String currentProfileCode) {
        return new NodeChildrenProvider() {
            @Override
            public List<TreeNode> getChildren(TreeNode node, DomainFilter filter) {
                // Elements are looked up by the parent node's path and the collection id, which
                // must be an Integer. The prefix is empty because a visible collection is shown as
                // its own node.
                String parentPath = PathResolver.getPath(node.getParentNode());
                return findChildrenCollection((Integer) node.getItemId(), "", parentPath, filter, currentProfileCode);
            }

            @Override
            public Class<? extends ShowablePresenter> getPresenterClass() {
                return DomainCollectionPresenter.class;
            }
        };
    }

    public NodeChildrenProvider getElementsProvider(String currentProfileCode) {
        return new NodeChildrenProvider() {
            @Override
            public List<TreeNode> getChildren(TreeNode node, DomainFilter filter) {
                // Sub-collections are found by the element's full path, which also becomes their
                // parent path.
                List<DomainTreeElementDto> collections = dCacheService.findSubCollections(node.getFullPath(), currentProfileCode);
                return convertToNode(collections, node.getFullPath(), filter, currentProfileCode);
            }

            @Override
            public Class<? extends ShowablePresenter> getPresenterClass() {
                return DomainElementPresenter.class;
            }
        };
    }

    /**
     * Visible DTOs become collection nodes styled "collection-element". An invisible DTO is
     * replaced by its own elements, coded with the collection code as a prefix.
     */
    List<TreeNode> convertToNode(List<DomainTreeElementDto> collections, String parentPath, DomainFilter filter, String currentProfileCode) {

        List<TreeNode> nodes = new ArrayList<>();
        for (DomainTreeElementDto dto : collections) {
            if (dto.isVisible()) {
                // A visible collection is skipped when it has no children and the filter hides
                // empty nodes, or when the service reports the filter is not met.
                if (canBeContinued(parentPath, filter, dto, currentProfileCode)) continue;
                TreeNode element = NodeFactory.createCollectionNode(filter, dto, getCollectionProvider(currentProfileCode));
                element.setStyle("collection-element");
                nodes.add(element);
            } else {
                nodes.addAll(findChildrenCollection(dto.getId(), dto.getCode(), parentPath, filter, currentProfileCode));
            }
        }
        return nodes;
    }

    private boolean canBeContinued(String parentPath, DomainFilter filter, DomainTreeElementDto dto, String currentProfileCode) {
        return !canDisplayNodeWithEmptyChildren(filter, dto) || !dCacheService.isFilterFulfilled(dto, filter.getFilter(),parentPath, currentProfileCode);
    }

    private boolean canDisplayNodeWithEmptyChildren(DomainFilter filter, DomainTreeElementDto dto) {
        return filter.isWithEmptyChildren() || dto.isHasChildren();
    }

    /**
     * Each element code is resolved against the prefix by DomainTokenResolver. Reference DTOs
     * become reference nodes with no provider; all other DTOs become element nodes that load
     * sub-collections.
     */
    private List<TreeNode> findChildrenCollection(Integer collectionId, String nodePrefix, String parentPath, DomainFilter filter, String currentProfileCode) {

        List<TreeNode> nodes = new ArrayList<>();
        List<DomainTreeElementDto> elementsOfCollection = dCacheService.findCollectionElements(parentPath, collectionId, filter.getFilter(), currentProfileCode);

        for (DomainTreeElementDto elementDto : elementsOfCollection) {
            StringBuilder nodeCode = new StringBuilder();
            nodeCode.append(DomainTokenResolver.resolveFullToken(nodePrefix, elementDto.getCode()));
            TreeNode element;

            if (elementDto instanceof DomainTreeElementReferenceDto) {
                element = NodeFactory.createReferenceNode(filter, nodeCode, elementDto);
            } else {
                element = NodeFactory.createElementNode(nodeCode, elementDto, filter, getElementsProvider(currentProfileCode));
            }
            nodes.add(element);
        }
        return nodes;
    }


}
