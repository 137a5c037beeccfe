/*
 * Builds the domain-tree children of a collection node, and through convertToNode turns the
 * sub-collections under an element into collection nodes. It works in a cycle with
 * ElementsChildrenProvider: collection nodes list their elements here, element nodes expand
 * through ElementsChildrenProvider, which fetches sub-collections and hands them back to
 * convertToNode. An invisible collection gets no node of its own; its elements go straight into
 * the parent's list, with the collection code as their node-code prefix. Every cache lookup passes
 * the filter's filter value and the current login profile code.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementReferenceDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.collection.PathResolver;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementPresenter;
import pl.dormezo.mpp.ui.layout.main.TreeLabel;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.tree.TreeNodeChildrenProvider;

@Component
public class CollectionChildrenProvider implements TreeNodeChildrenProvider {
    @Autowired
    private DomainCacheService dCacheService;

    @Autowired
    private ElementsChildrenProvider domainElementsProvider;

    @Override
    public List<TreeNode> getChildren(TreeNode parentNode, DomainFilter filter) {
        List<TreeNode> result = new ArrayList<>();
        // The path comes from the collection's parent node, because the collection itself is
        // located by its item id within that path.
        String parentPath = PathResolver.getPath(parentNode.getParentNode());
        // An empty prefix gives the collection's elements node codes such as "[E1]".
        findElementsChild(result, (Integer) parentNode.getItemId(), "", parentPath, filter);
        return result;
    }

    @Override
    public Class<? extends ShowablePresenter> getPresenterClass() {
        return DomainCollectionPresenter.class;
    }

    /**
     * Called by ElementsChildrenProvider with an element's sub-collections; parentPath is that
     * element's full path and is passed on to the filter checks and element lookups.
     */
    void convertToNode(List<DomainTreeElementDto> collections, List<TreeNode> list, String parentPath, DomainFilter filter) {
        for (DomainTreeElementDto dto : collections) {
            if (dto.isVisible()) {
                // Only visible collections go through this check; an invisible one always has its
                // elements listed.
                if (canBeContinued(parentPath, filter, dto)) {
                    continue;
                }
                // The collection id becomes the item id, which getChildren later casts to Integer
                // to fetch the collection's elements.
                TreeNode element = new TreeNode.TreeNodeBuilder(getCaption(dto, filter), TreeLabel.class, dto.getId(), dto)
                        .setPresenterClass(DomainCollectionPresenter.class)
                        .setNodePathCode(dto.getCode())
                        .setChildrenProvider(this)
                        .build();
                element.setStyle("collection-element");
                list.add(element);
            } else {
                // Elements of an invisible collection are prefixed with its code, so collection
                // "C" and element "E" give node code "C[E]".
                findElementsChild(list, dto.getId(), dto.getCode(), parentPath, filter);
            }

        }
    }

    private boolean canBeContinued(String parentPath, DomainFilter filter, DomainTreeElementDto dto) {
        // A collection is skipped when empty nodes are not wanted and it has no children, or when
        // the cache reports the filter unmet. Because of the short-circuit, the cache is not
        // queried in the first case.
        return (!canDisplayNodeWithEmptyChildren(filter, dto) || !dCacheService.isFilterFulfilled(dto, filter.getFilter(), parentPath, LoginHelper.getCurrentProfileCode()));
    }

    private boolean canDisplayNodeWithEmptyChildren(DomainFilter filter, DomainTreeElementDto dto) {
        return filter.isWithEmptyChildren() || dto.isHasChildren();
    }

    /**
     * With both flags set the caption is "CODE - Name"; with neither it is the empty string.
     */
    private String getCaption(DomainTreeElementDto dto, DomainFilter filter) {
        StringBuilder result = new StringBuilder();
        if (filter.isWithCode()) {
            result.append(dto.getCode());
        }
        if (filter.isWithName()) {
            // The separator is added only if something precedes it, so an empty code with a name
            // yields just the name.
            if (result.length() > 0) {
                result.append(" - ");
            }
            result.append(dto.getName());
        }
        return result.toString();
    }

    private void findElementsChild(List<TreeNode> list,
                                   Integer collectionId,
                                   String nodePrefix,
                                   String parentPath,
                                   DomainFilter filter) {
        List<DomainTreeElementDto> elementsOfCollection = dCacheService.findCollectionElements(parentPath, collectionId, filter.getFilter(), LoginHelper.getCurrentProfileCode());
        for (DomainTreeElementDto elementDto : elementsOfCollection) {
            StringBuilder nodeCode = new StringBuilder();
            // The element's code is wrapped in brackets and appended to the prefix: "" gives "[E]"
            // and "C" gives "C[E]".
            nodeCode.append(nodePrefix).append("[").append(elementDto.getCode()).append("]");
            TreeNode element;
            // Reference elements become leaf nodes that carry the referenced full path; all other
            // elements get ElementsChildrenProvider so they can expand into sub-collections.
            if (elementDto instanceof DomainTreeElementReferenceDto) {
                element = buildTreeNode(filter, nodeCode, elementDto);
            } else {
                element = createElementTreeNode(nodeCode, elementDto, domainElementsProvider, filter);
            }
            list.add(element);
        }
    }

    private TreeNode buildTreeNode(DomainFilter filter, StringBuilder nodeCode, DomainTreeElementDto elementDto) {
        // No children provider is set here, and the region icon is added only when the filter
        // enables icons.
        return new TreeNode.TreeNodeBuilder(getCaption(elementDto, filter), TreeLabel.class, elementDto.getId(), elementDto)
                .addIcon(filter.isWithIcons() ? Icon.SET_REGION : null)
                .setPresenterClass(DomainElementPresenter.class)
                .setFullPath(normalize(((DomainTreeElementReferenceDto) elementDto).getPath()))
                .setReference(true)
                .setNodePathCode(nodeCode.toString())
                .build();
    }

    private String normalize(String path) {
        // Makes the full path end with a slash: "a/b" becomes "a/b/", while "a/b/" is returned
        // unchanged.
        if (path.endsWith("/")) {
            return path;
        }
        return path + "/";
    }

    private TreeNode createElementTreeNode(StringBuilder nodeCode,
                                           DomainTreeElementDto elementDto,
                                           ElementsChildrenProvider elementsProvider,
                                           DomainFilter filter) {
        return new TreeNode.TreeNodeBuilder(getCaption(elementDto, filter), TreeLabel.class, elementDto.getId(), elementDto)
                .setPresenterClass(DomainElementPresenter.class)
                .setChildrenProvider(elementsProvider)
                .setNodePathCode(nodeCode.toString())
                .build();
    }

    /**
     * Builds an element node from explicit values, with no DTO attached and the full path given
     * directly instead of read from a reference.
     */
    public static TreeNode createElementTreeNode(String fullPath,
                                                 Integer id,
                                                 String name,
                                                 String nodePath,
                                                 ElementsChildrenProvider elementsProvider) {
        return new TreeNode.TreeNodeBuilder(name, TreeLabel.class, id, null)
                .setPresenterClass(DomainElementPresenter.class)
                .setChildrenProvider(elementsProvider)
                .setNodePathCode(nodePath)
                .setFullPath(fullPath)
                .build();
    }
}
