/*
 * Represents a node of a lazily loaded domain tree that holds display data, a path code, an
 * optional provider that fetches its children, and a link to its parent. loadChildren asks the
 * provider for children and attaches each one with its parent link set. getFullPathByParent walks
 * those links upward to build a slash-separated path. A non-blank full path, set through the
 * builder or copied by setParentNode, takes precedence over the walked path.
 */
package pl.dormezo.mpp.ui.tree;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.TitleResolver;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProvider;

public class TreeNode implements TitleResolver {

    private String caption;
    private Icon icon;
    private boolean separatorAfter;
    private NodeChildrenProvider childrenProvider;
    private Class<? extends ShowablePresenter> presenterClass;
    private String nodePathCode;
    private DomainTreeElementDto elementData;
    private Class<?> type;
    private Number itemId;
    private TreeNode parentNode;
    /**
     * Becomes true once loadChildren has run, even when there is no provider or the provider
     * returns nothing; clearChildren resets it.
     */
    private boolean childLoaded;
    /**
     * When not blank, getFullPath returns this instead of the path computed from the parents.
     */
    private String fullPath;
    private boolean reference;
    private String style;
    /**
     * Set only by setParentNode, and it makes isExpandable return false.
     */
    private boolean blockExpand;

    private List<TreeNode> children = new ArrayList<>();

    public TreeNode(String caption) {
        this.caption = caption;
    }

    /**
     * The builder carries no style, parent or expand block, so these keep their defaults, and
     * children start empty.
     */
    public TreeNode(TreeNodeBuilder builder) {
        caption = builder.caption;
        icon = builder.icon;
        separatorAfter = builder.separatorAfter;
        type = builder.type;
        itemId = builder.itemId;
        childrenProvider = builder.childrenProvider;
        presenterClass = builder.presenterClass;
        nodePathCode = builder.nodePathCode;
        fullPath = builder.fullPath;
        reference = builder.reference;
        elementData = builder.elementData;
    }

    public String getFullPath() {
        if (StringUtils.isNotBlank(fullPath)) {
            return fullPath;
        }
        return getFullPathByParent();
    }

    /**
     * Collects path codes from this node up to the root, then appends them root first. Only the
     * root code gets a leading slash, a slash follows only codes ending in "]", and other codes
     * run directly into the next one. A final slash is added if missing. Example: root "a[1]" with
     * child "b" gives the list ["b", "a[1]"], which builds "/a[1]/" and then "/a[1]/b", finishing
     * as "/a[1]/b/".
     */
    public String getFullPathByParent() {
        List<String> pathElements = new ArrayList<>();
        getAllNodePathCode(pathElements);

        StringBuilder path = new StringBuilder();

        for (int i = pathElements.size() - 1; i >= 0; i--) {
            if (i == pathElements.size() - 1) {
                path.append("/");
            }
            path.append(pathElements.get(i));
            if (pathElements.get(i).endsWith("]")) {
                path.append("/");
            }
        }
        if (path.lastIndexOf("/") != path.length() - 1) {
            path.append("/");
        }

        return path.toString();
    }

    /**
     * Recursion adds this node's code first and the root's last, which is why the loop above runs
     * backwards.
     */
    private void getAllNodePathCode(List<String> pathElements) {
        pathElements.add(nodePathCode);
        if (parentNode != null) {
            parentNode.getAllNodePathCode(pathElements);
        }
    }

    @Override
    public String toString() {
        return caption;
    }

    /**
     * The back-link is set before storing, so a child added here can compute its path through this
     * parent.
     */
    private void addChild(TreeNode childNode) {
        childNode.parentNode = this;
        children.add(childNode);
    }

    /**
     * A blank style is reported as null.
     */
    public String getStyle() {
        return StringUtils.isNotBlank(style) ? style : null;
    }

    public Number getParentId() {
        return parentNode != null ? parentNode.getItemId() : null;
    }

    /**
     * Children are appended, not replaced, so calling this again without clearChildren adds the
     * provider's nodes a second time.
     */
    public void loadChildren(DomainFilter filter) {
        if (childrenProvider != null) {
            List<TreeNode> newChildren = childrenProvider.getChildren(this, filter);
            for (TreeNode newChild : newChildren) {
                addChild(newChild);
            }
        }
        childLoaded = true;
    }

    public void clearChildren() {
        children.clear();
        childLoaded = false;
    }

    /**
     * Besides linking the parent, this copies the parent's current full path into this node and
     * blocks expansion. The node is not added to the parent's children, and later changes to the
     * parent's path are not reflected here. parentNode must not be null, because its getFullPath
     * is called.
     */
    public void setParentNode(TreeNode parentNode) {
        this.parentNode = parentNode;
        blockExpand = true;
        fullPath = parentNode.getFullPath();
    }

    public boolean isExpandable() {
        return !blockExpand;
    }

    public static boolean equalPath(TreeNode node, TreeNode node1) {
        return StringUtils.equals(node.getFullPath(), node1.getFullPath());
    }

    @Override
    public String getTitle() {
        // Captions of up to 100 characters are returned whole, and longer ones are cut to their
        // first 101 characters plus "...". A 150-character caption therefore yields a
        // 104-character title.
        if (caption.length() < 101) {
            return caption;
        } else {
            return caption.substring(0, 101) + "...";
        }
    }

    /**
     * These delegating methods need elementData, which the caption-only constructor leaves null.
     */
    public String getCollectionParentTypeCode() {
        return elementData.getCollectionParentTypeCode();
    }

    public String getCollectionCode() {
        return elementData.getCollectionCode();
    }

    public boolean isCollection() {
        return elementData.isCollection();
    }

    /**
     * A negative element id marks the node as broken.
     */
    public boolean isBroken() {
        return elementData.getId() < 0;
    }

    public static class TreeNodeBuilder {
        @NotNull
        private String caption;
        private Icon icon;
        private boolean separatorAfter;
        private Class<? extends ShowablePresenter> presenterClass;
        private Number itemId;
        private Class<?> type;
        private NodeChildrenProvider childrenProvider;
        private String nodePathCode;
        private String fullPath;
        private boolean reference;
        private DomainTreeElementDto elementData;

        /**
         * Caption, type, item id and element data are required up front, and the remaining fields
         * are set through the chained methods before build.
         */
        public TreeNodeBuilder(String caption, Class<?> type, Number itemId, DomainTreeElementDto elementData) {
            this.caption = caption;
            this.type = type;
            this.itemId = itemId;
            this.elementData = elementData;
        }

        public TreeNodeBuilder addIcon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public TreeNodeBuilder addSeparatorAfter() {
            this.separatorAfter = true;
            return this;
        }

        public TreeNodeBuilder setChildrenProvider(NodeChildrenProvider childrenProvider) {
            this.childrenProvider = childrenProvider;
            return this;
        }

        public TreeNodeBuilder setPresenterClass(Class<? extends ShowablePresenter> presenterClass) {
            this.presenterClass = presenterClass;
            return this;
        }

        public TreeNodeBuilder setNodePathCode(String nodePathCode) {
            this.nodePathCode = nodePathCode;
            return this;
        }

        public TreeNodeBuilder setFullPath(String path) {
            this.fullPath = path;
            return this;
        }

        public TreeNode build() {
            return new TreeNode(this);
        }

        public TreeNodeBuilder setReference(boolean reference) {
            this.reference = reference;
            return this;
        }
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isSeparatorAfter() {
        return separatorAfter;
    }

    public NodeChildrenProvider getChildrenProvider() {
        return childrenProvider;
    }

    public Class<? extends ShowablePresenter> getPresenterClass() {
        return presenterClass;
    }

    public String getNodePathCode() {
        return nodePathCode;
    }

    public void setNodePathCode(String nodePathCode) {
        this.nodePathCode = nodePathCode;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Number getItemId() {
        return itemId;
    }

    public void setItemId(Number itemId) {
        this.itemId = itemId;
    }

    public TreeNode getParentNode() {
        return parentNode;
    }

    public boolean isChildLoaded() {
        return childLoaded;
    }

    public boolean isReference() {
        return reference;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
