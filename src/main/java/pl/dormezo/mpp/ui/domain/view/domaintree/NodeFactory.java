/*
 * Builds the domain tree's nodes for elements, collections and references, and every one goes
 * through one shared builder that sets the caption, TreeLabel as label class, the id and the
 * backing DTO. Element and collection nodes also get a children provider for lazy expansion and
 * the presenter class that opens them. Reference nodes get no children provider, carry a full path
 * ending in a slash and are flagged as references. Captions come either from a given string or
 * from NodeCaptionResolver, which reads the DTO and the filter.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementReferenceDto;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementPresenter;
import pl.dormezo.mpp.ui.layout.main.TreeLabel;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.tree.TreeNode.TreeNodeBuilder;

public class NodeFactory {

    /**
     * Static-only holder; the throwing constructor also stops instantiation through reflection.
     */
    private NodeFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Used when no DTO is at hand: the caption is the raw name, the backing DTO is null and the
     * full path is set explicitly.
     */
    public static TreeNode createElementNode(String fullPath, Integer id, String name, String nodePath,
                                             NodeChildrenProvider elementsProvider) {
        return createBasicBuilder(name, id, null)
                .setPresenterClass(DomainElementPresenter.class)
                .setChildrenProvider(elementsProvider)
                .setNodePathCode(nodePath)
                .setFullPath(fullPath)
                .build();
    }


    /**
     * Unlike the variant above, the caption comes from the filter and no full path is set; the
     * builder's current text becomes the node path code.
     */
    public static TreeNode createElementNode(StringBuilder nodeCode, DomainTreeElementDto elementDto, DomainFilter filter,
                                             NodeChildrenProvider elementsProvider) {
        return createBasicBuilder(filter, elementDto)
                .setPresenterClass(DomainElementPresenter.class)
                .setChildrenProvider(elementsProvider)
                .setNodePathCode(nodeCode.toString())
                .build();
    }

    public static TreeNode createCollectionNode(DomainFilter filter, DomainTreeElementDto dto,
                                                NodeChildrenProvider collectionProvider) {
        return createBasicBuilder(filter, dto)
                .setPresenterClass(DomainCollectionPresenter.class)
                .setNodePathCode(dto.getCode())
                .setChildrenProvider(collectionProvider)
                .build();
    }

    public static TreeNode createCollectionNode(DomainElementCollectionDto collection,
                                                NodeChildrenProvider collectionProvider) {
        // The caption joins code and name, e.g. code C1 and name Cars give "C1 - Cars"; the
        // collection itself is kept as the backing DTO.
        return createBasicBuilder(collection.getCode() + " - " + collection.getName(), collection.getId(), collection)
                .setPresenterClass(DomainCollectionPresenter.class)
                .setChildrenProvider(collectionProvider)
                .setNodePathCode(collection.getCode())
                .build();
    }

    /**
     * The node gets no children provider, so it has nothing to expand beneath it.
     */
    public static TreeNode createReferenceNode(DomainFilter filter, StringBuilder nodeCode, DomainTreeElementDto elementDto) {
        return createBasicBuilder(filter, elementDto)
                .addIcon(filter.isWithIcons() ? Icon.SET_REGION : null)
                .setPresenterClass(DomainElementPresenter.class)
                .setFullPath(normalize(((DomainTreeElementReferenceDto) elementDto).getPath()))
                .setReference(true)
                .setNodePathCode(nodeCode.toString())
                .build();
    }

    private static TreeNodeBuilder createBasicBuilder(DomainFilter filter, DomainTreeElementDto elementDto) {
        return createBasicBuilder(NodeCaptionResolver.getCaption(elementDto, filter),
                elementDto.getId(),
                elementDto
        );
    }

    private static TreeNodeBuilder createBasicBuilder(String name, Integer id, DomainTreeElementDto elementDto) {
        return new TreeNodeBuilder(name, TreeLabel.class, id, elementDto);
    }

    /**
     * Appends a trailing slash unless one is already there, so "a/b" becomes "a/b/" and "a/b/" is
     * kept; a null path throws.
     */
    private static String normalize(String path) {
        if (path.endsWith("/")) {
            return path;
        }
        return path + "/";
    }

}
