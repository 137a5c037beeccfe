/*
 * Shows the domain structure as a Vaadin tree of TreeNode items and loads it lazily from the
 * presenter. Three lookups are kept in step with the Vaadin TreeData: localCache finds nodes by
 * path, rootPath holds root paths and expandPath holds paths whose nodes were added or had
 * children loaded. Construction loads the roots plus one level of children, then wires the click
 * and expand listeners. Clicking or expanding a node loads its children and grandchildren, so
 * every shown node already holds its own children. Clicking a reference jumps to its target by
 * walking that target's full path.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.event.ExpandEvent;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Tree;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.domain.view.collection.PathResolver;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class DomainTree extends Tree<TreeNode> {

    private static final Logger log = LoggerFactory.getLogger(DomainTree.class);

    private static final long serialVersionUID = -9051044234181549681L;
    private static final String ERROR_FONT_STYLE_NAME = "errorFont";

    private transient DomainPresentationPresenter presenter;
    /**
     * Reference nodes are stored under their parent-based path and all other nodes under their
     * full path, so the full path of a reference still finds the node it points to (openRealNode
     * relies on this).
     */
    private transient Map<String, TreeNode> localCache = new ConcurrentHashMap<>();
    /**
     * Full paths of root nodes in load order; cleared together with the other state on every
     * reload.
     */
    private Set<String> rootPath = new LinkedHashSet<>();
    /**
     * optionallyExpandCollection checks this set to decide whether a collection path must be
     * expanded before an indexed element path.
     */
    private Set<String> expandPath = new LinkedHashSet<>();

    private TreeData<TreeNode> treeData;

    private TreeDataProvider<TreeNode> dataProvider;

    public DomainTree(DomainPresentationPresenter presenter) {
        this.presenter = presenter;
        init();
    }

    /**
     * initializeDataProvider must run before addRootNodes, because that step writes into treeData
     * and refreshes dataProvider.
     */
    private void init() {
        setWidthUndefined();
        setContentMode(ContentMode.HTML);
        setSelectionMode(Grid.SelectionMode.SINGLE);
        initializeDataProvider();
        addRootNodes();
        addListeners();
        // Broken nodes always get the error style in place of their own.
        setStyleGenerator(node -> getProperStyleName(node));
    }

    private void initializeDataProvider() {
        treeData = new TreeData<>();
        dataProvider = new TreeDataProvider<>(treeData);
        setDataProvider(dataProvider);
    }

    /**
     * Wipes all state and rebuilds from the presenter's root list, refreshing the provider once
     * after every node is in place.
     */
    private void addRootNodes() {
        allClear();
        List<TreeNode> nodes = presenter.getDomainTree();
        nodes.forEach(this::addTreeNode);
        dataProvider.refreshAll();
    }

    private void allClear() {
        rootPath.clear();
        localCache.clear();
        treeData.clear();
        expandPath.clear();
    }

    private void addTreeNode(TreeNode treeNode) {
        rootPath.add(treeNode.getFullPath());
        addRootElements(treeNode);
    }

    /**
     * Roots keep their caption unchanged; only children added through addElement get icon markup.
     */
    private void addRootElements(TreeNode newElement) {
        TreeNode parent = newElement.getParentNode();
        addNewElementToTreeData(newElement, parent);
        allocateNewElementToLocalCache(newElement);
        loadChildren(newElement);
    }

    /**
     * TreeData.addItem needs the parent to be present already; loadChildren adds children only
     * after their parent, which keeps that order.
     */
    private void addNewElementToTreeData(TreeNode newElement, TreeNode parent) {
        if (parent != null) {
            treeData.addItem(parent, newElement);
        } else {
            treeData.addRootItems(newElement);
        }
    }

    private void allocateNewElementToLocalCache(TreeNode newElement) {
        if (newElement.isReference()) {
            localCache.put(newElement.getFullPathByParent(), newElement);
        } else {
            localCache.put(newElement.getFullPath(), newElement);
        }
    }

    /**
     * The path is recorded even when children were loaded before; the isChildLoaded guard stops
     * the same children being added to TreeData a second time.
     */
    private void loadChildren(TreeNode treeNode) {
        expandPath.add(treeNode.getFullPath());
        if (!treeNode.isChildLoaded()) {
            treeNode.loadChildren(presenter.getDomainFilter());
            treeNode.getChildren().forEach(this::addElement);
        }
    }

    /**
     * Puts icon markup into the caption, which renders as markup because the tree uses HTML
     * content mode.
     */
    private void addElement(TreeNode treeNode) {
        TreeNode parent = treeNode.getParentNode();
        treeNode.setCaption(getCaptionWithIcon(treeNode));
        addNewElementToTreeData(treeNode, parent);
        allocateNewElementToLocalCache(treeNode);
        expandPath.add(treeNode.getFullPath());
    }

    private String getCaptionWithIcon(TreeNode newElement) {
        return newElement.getIcon() != null ? ButtonStylesProvider.getIconStyle(newElement.getIcon(),
                newElement.getCaption()) : newElement.getCaption();
    }

    private void addListeners() {
        addItemClickListener(this::itemClick);
        addExpandListener(this::expandAction);
    }

    private String getProperStyleName(TreeNode node) {
        return node.isBroken() ? ERROR_FONT_STYLE_NAME : node.getStyle();
    }

    /**
     * Reference nodes go to their target; other nodes notify the presenter and are then expanded.
     */
    public void itemClick(ItemClick<TreeNode> event) {
        TreeNode node = event.getItem();
        if (node.isReference()) {
            processReference(node);
        } else {
            openNode(node);
        }
    }

    private void openNode(TreeNode node) {
        presenter.nodeClickedAction(node);
        expandItem(node);
    }

    private void processReference(TreeNode node) {
        if (node.isBroken()) {
            Notification.show(Messages.message("common.reference.broken"));
        } else {
            openRealNode(node);
        }
    }

    /**
     * The reference's full path is the target's path, so walking it first loads the target into
     * localCache before the lookup. The reference is then collapsed and the target selected.
     */
    private void openRealNode(TreeNode node) {
        openTreeNode(node.getFullPath());
        TreeNode realNode = localCache.get(node.getFullPath());
        collapse(node);
        select(realNode);
        presenter.nodeClickedAction(realNode);
    }

    /**
     * Children are loaded only when the list is empty; loading grandchildren next gives each child
     * its own children before display. Ancestors are then expanded from the top down.
     */
    private void expandItem(TreeNode treeNode) {
        if (CollectionUtils.isEmpty(treeNode.getChildren())) {
            loadChildren(treeNode);
        }
        loadSecondLayerOfChildren(treeNode);
        expandRecursivelyFromParents(treeNode);
        select(treeNode);
    }

    /**
     * Climbs to the highest ancestor that is not expanded, then expands each node on the way back
     * down.
     */
    private void expandRecursivelyFromParents(TreeNode treeNode) {
        if (!isExpanded(treeNode.getParentNode())) {
            expandRecursivelyFromParents(treeNode.getParentNode());
        }
        expand(treeNode);
    }

    private void loadSecondLayerOfChildren(TreeNode element) {
        element.getChildren().forEach(this::loadChildren);
        dataProvider.refreshAll();
    }

    /**
     * Expanding a reference loads nothing; its target opens only on click.
     */
    private void expandAction(ExpandEvent<TreeNode> event) {
        TreeNode treeElement = event.getExpandedItem();
        if (!treeElement.isReference()) {
            expandItem(treeElement);
        }
    }

    /**
     * A cached node is expanded directly; otherwise the path is walked from a root. The result may
     * be null or a reference where the walk stopped.
     */
    public TreeNode expandNodeBy(String fullPathOfNode) {
        TreeNode treeNode = localCache.get(fullPathOfNode);
        if (treeNode == null) {
            treeNode = expandNodesFromGivenPath(fullPathOfNode);
        } else {
            expandItem(treeNode);
        }
        return treeNode;
    }

    /**
     * Example "/A/B/C/" gives the steps A, B, C. The first step found as a cached root ("/A/") is
     * expanded, and steps before it are skipped. Each later step is matched among the current
     * node's children. The walk stops at the first step with no match or with a reference, and
     * that null or reference is returned.
     */
    private TreeNode expandNodesFromGivenPath(String fullPathOfNode) {
        // Collapses every root first, so mostly the requested branch is left open.
        collapse(treeData.getRootItems());
        boolean notFoundRoot = true;
        TreeNode rootTreeNode = null;
        TreeNode currentNode = null;
        Set<String> pathSteps = DomainTreeUtils.getPathSteps(fullPathOfNode);
        for (String currentPathStep : pathSteps) {
            if (notFoundRoot) {
                rootTreeNode = localCache.get(DomainTreeUtils.createCorrectPathStructure(currentPathStep));
                if (rootTreeNode != null) {
                    notFoundRoot = false;
                    expandItem(rootTreeNode);
                }
            } else {
                currentNode = getProperTreeNode(rootTreeNode, currentNode, currentPathStep);
                if (isNullOrReference(currentNode)) {
                    break;
                }
                expandNode(currentNode);
            }
        }
        return currentNode;
    }

    private TreeNode getProperTreeNode(TreeNode rootTreeNode, TreeNode currentNode, String currentPathStep) {
        return (currentNode != null) ? getCurrentTreeNode(currentNode, currentPathStep) : getCurrentTreeNode(rootTreeNode,
                currentPathStep);
    }

    private TreeNode getCurrentTreeNode(TreeNode node, String currentPathStep) {
        if (!node.isChildLoaded()) {
            loadChildren(node);
        }
        return getNode(node, currentPathStep);
    }

    /**
     * The match is on a substring, so step "B" also matches a child whose code is "AB"; findAny
     * then picks one of the matches.
     */
    private TreeNode getNode(TreeNode rootTreeNode, String currentPathStep) {
        return rootTreeNode.getChildren()
                .stream()
                .filter(childNode -> childNode.getNodePathCode().contains(currentPathStep))
                .findAny()
                .orElse(null);
    }

    private boolean isNullOrReference(TreeNode currentNode) {
        return (currentNode == null || currentNode.isReference());
    }

    private void expandNode(TreeNode currentNode) {
        if (!isExpanded(currentNode)) {
            expandItem(currentNode);
        }
    }

    public void reloadTree() {
        addRootNodes();
    }

    /**
     * Throws HyperonException for a path not in localCache; otherwise rebuilds the node's
     * children, prunes stale paths and re-expands the node.
     */
    public void reloadNode(String fullPath) {
        TreeNode node = localCache.get(fullPath);
        if (node == null) {
            throw new HyperonException("Can not find tree position: " + fullPath);
        }
        refreshNodeStructure(node);
        removeUnusedPaths(node);
        expandNodeBy(node.getFullPath());
    }

    /**
     * Removes every descendant from TreeData and the caches before clearing the node's children
     * and loading one fresh level.
     */
    private void refreshNodeStructure(TreeNode node) {
        node.getChildren().forEach(this::removeItemRecursively);
        node.clearChildren();
        loadChildren(node);
        dataProvider.refreshAll();
    }

    /**
     * Drops expandPath entries under the node's element path that no longer have a cached node
     * after the reload.
     */
    private void removeUnusedPaths(TreeNode node) {
        String prefix = PathResolver.getElementPath(node);
        removeUnused(prefix);
    }

    private void removeUnused(String prefix) {
        Set<String> pathToRemove = getUnusedPaths(prefix);
        if (CollectionUtils.isNotEmpty(pathToRemove)) {
            expandPath.removeAll(pathToRemove);
        }
    }

    private Set<String> getUnusedPaths(String prefix) {
        return expandPath.stream()
                .filter(fullPathOfNode -> fullPathOfNode.startsWith(prefix))
                .filter(fullPathOfNode -> !localCache.containsKey(fullPathOfNode))
                .collect(Collectors.toSet());
    }

    /**
     * Goes depth first, so each descendant's cache key is removed. The key is chosen the same way
     * as in allocateNewElementToLocalCache.
     */
    private void removeItemRecursively(TreeNode parent) {
        parent.getChildren().forEach(this::removeItemRecursively);
        localCache.remove(parent.isReference() ? parent.getFullPathByParent() : parent.getFullPath());
        treeData.removeItem(parent);
        expandPath.remove(parent.getFullPath());
    }

    public TreeNode selectNodeByPath(String fullPath) {
        TreeNode node = localCache.get(fullPath);
        if (node != null) {
            select(node);
        }
        return node;
    }

    /**
     * Grows a shared prefix, for example "/" then "/A/" then "/A/B[2]/", and expands the node at
     * each stage.
     */
    private void expandNodeViaPath(StringBuilder fullPath, String path) {
        optionallyExpandCollection(fullPath, path);
        fullPath.append(path);
        fullPath.append("/");
        expandNodeBy(fullPath.toString());
    }

    /**
     * If "/A/B[2]/" has not been seen, the collection path "/A/B/" is expanded first. A
     * HyperonException from that step is logged at debug and ignored.
     */
    private void optionallyExpandCollection(StringBuilder fullPath, String path) {
        String fullPathString = fullPath.toString();
        if (!expandPath.contains(fullPathString + path + "/")) {
            String tmpExpandPath = DomainTreeUtils.getTmpExpandPath(fullPathString, path);
            try {
                expandNodeBy(tmpExpandPath);
            } catch (HyperonException e) {
                log.debug("suppress invisible collection: {}", e.getMessage());
            }
        }
    }

    /**
     * "/A/B/" splits into "", "A" and "B"; the blank part is dropped and each remaining part is
     * expanded in order.
     */
    public void openTreeNode(String fullPath) {
        String[] pathElements = fullPath.split("/");
        StringBuilder tmpFullPath = new StringBuilder("/");
        Stream.of(pathElements)
                .filter(StringUtils::isNotBlank)
                .forEach(path -> expandNodeViaPath(tmpFullPath, path));
    }

    public void unselect() {
        Set<TreeNode> selectedItems = getSelectedItems();
        selectedItems.forEach(this::deselect);
    }

}
