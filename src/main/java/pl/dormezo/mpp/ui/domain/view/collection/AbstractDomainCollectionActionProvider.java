/*
 * Backs the domain collection view by reading collection elements from the cache service, saving
 * and removing elements and references, following element clicks to tree paths, and opening
 * selection windows that add references or deep copies. Every service call is scoped by the
 * current profile code, read from GuiStorage on each use. After a change, the code fires reload,
 * update and select events on the local EventBus so the tree shows the new state, and fires a WS
 * element change event on the global bus. Subclasses decide how the parent of a node is resolved
 * and what extra work follows a save or removal. They can reuse refreshAfterElementModification,
 * which is configured by a RefreshElementAttributes, for the tree refresh.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import io.oblevik.runtime.model.DomainObjectImpl;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainReferenceService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainFilterProvider;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Abstract presenter for domain collection view.
 */
public abstract class AbstractDomainCollectionActionProvider implements DomainCollectionActionProvider {

    private static final Logger log = LoggerFactory.getLogger(AbstractDomainCollectionActionProvider.class);
    /**
     * Tree events (reload, update, select, open) go through this local bus, while the WS element
     * change notifications go through eventBusGlobal below.
     */
    @Autowired
    protected EventBus eventBus;
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    protected DomainElementService deService;
    @Autowired
    private AccessByProfileService accessService;
    @Autowired
    private UserManagementService userManagementService;
    @Autowired
    protected DomainCacheService dCacheService;
    @Autowired
    protected DomainFilterProvider domainFilterProvider;
    @Autowired
    protected DomainReferenceService domainReferenceService;
    @Autowired
    protected GuiStorage guiStorage;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DomainElementBasicDto> findCollectionElements(final DomainObjectImpl domainElement,
                                                              final String collectionCode,
                                                              final String collectionParentTypeCode,
                                                              final DomainCollectionViewer view) {
        // Elements come from the cache service rather than straight from the element service,
        // filtered by the current profile.
        return dCacheService.findCollectionElements(domainElement, collectionCode, collectionParentTypeCode,
                getCurrentProfileCode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(final DomainElementBasicDto data, final TreeNode node, final DomainCollectionViewer view) {
        // The flag is true only for an already persisted element that is shown by this very node
        // and whose code no longer appears bracketed in the node's path code. For example, a node
        // path code containing "[A]" with the incoming code "B" yields true. It is computed from
        // the node as it stands, before any save.
        boolean codeChanged = !data.isNew() && node != null && Integer.valueOf(data.getId()).equals(node.getItemId())
                && !node.getNodePathCode().contains("[" + data.getCode() + "]");

        // The subclass attaches parent information to the dto before it is persisted, so the save
        // sees it.
        updateParent(data, node);
        DomainElementBasicDto saved = deService.save(data, getCurrentProfileCode());
        eventBusGlobal.fireEvent(Event.newWSElementChange());
        // The subclass hook receives the dto returned by the service, not the one passed in,
        // together with the flag worked out before saving.
        saveAdditionalAction(saved, node, codeChanged);
    }

    protected abstract void saveAdditionalAction(DomainElementBasicDto saved, TreeNode node, boolean codeChanged);

    protected abstract void updateParent(DomainElementBasicDto data, TreeNode node);

    /**
     * When the code changed, children are reloaded from the root "/" because paths built on the
     * old code are stale. Otherwise either the node's parent or the node itself is reloaded. The
     * collection code is then looked up by the saved id (reloadParent) or by the node's item id. A
     * null lookup stops after the reload. The new code is handed to PathResolver only when both
     * reloadParent and codeChanged hold.
     */
    protected void refreshAfterElementModification(TreeNode node, DomainElementBasicDto saved,
                                                            RefreshElementAttributes refreshAttributes) {
        if (refreshAttributes.codeChanged) {
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters("/")));
        } else {
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(
                    refreshAttributes.reloadParent ? node.getParentNode() : node)));
        }

        // Index 0 holds the collection code. elementClicked reads index 1 as the visibility flag.
        Object[] codeVisibility = dCacheService.findCollectionCodeAndVisibility((refreshAttributes.reloadParent
                ? saved.getId() : (Integer) node.getItemId()), getCurrentProfileCode());
        if (codeVisibility == null) {
            return;
        }
        String code = (refreshAttributes.reloadParent && refreshAttributes.codeChanged) ? saved.getCode() : null;

        PathResolver resolver = new PathResolver(node, (String) codeVisibility[0], code,
                refreshAttributes.codeChanged);
        // Update and optional select target the same resolved element path, so the tree expands to
        // the element before selecting it.
        eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(resolver.getElementPath())));
        if (refreshAttributes.fireSelectTreeNodeEvent) {
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(resolver.getElementPath())));
        }
        eventBusGlobal.fireEvent(Event.newWSElementChange());
    }

    /**
     * Both overloads normalise the target through PathResolver.getPath, so node and string callers
     * produce parameters of the same form.
     */
    protected UpdateTreeParameters prepareParameters(final TreeNode node) {
        return UpdateTreeParameters.createWithFullPath(PathResolver.getPath(node));
    }

    protected UpdateTreeParameters prepareParameters(final CharSequence path) {
        return UpdateTreeParameters.createWithFullPath(PathResolver.getPath(path));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeElementAndReferences(final DomainElementBasicDto data, final TreeNode node,
                                           final List<DomainReferenceDto> references) {
        // A reference is removed relative to the parent id supplied by the subclass. The whole
        // tree is then reloaded from the root, and the tree expands to and selects the node's full
        // path again.
        if (data instanceof DomainReferenceDto) {
            deService.remove((DomainReferenceDto) data, getParentId(node), getCurrentProfileCode());
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters("/")));
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(node.getFullPath())));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(node.getFullPath())));
        } else {
            // A plain element is removed together with the listed references. The parents those
            // references lived under are then reopened and reloaded, and finally the subclass hook
            // runs.
            deService.removeElementAndReferences(data, references, getCurrentProfileCode());
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            Set<String> pathsToRefresh = getPathsToRefresh(references);
            for (String toRefresh : pathsToRefresh) {
                UpdateTreeParameters withFullPath = UpdateTreeParameters.createWithFullPath(toRefresh);
                eventBus.fireEvent(Event.newOpenTreeNodeChildrenEvent(withFullPath));
                eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(withFullPath));
            }

            removeAdditionalAction(data, node);
        }
    }

    /**
     * The set removes duplicates, so several references under one parent trigger one refresh.
     * Parents that the cache cannot resolve for the current profile are left out. An empty
     * reference list yields an empty set.
     */
    private Set<String> getPathsToRefresh(List<DomainReferenceDto> references) {
        Set<String> pathsToRefresh = new HashSet<>();
        for (DomainReferenceDto reference : references) {
            String pathToParent = deService.getFullPathToElement(reference.getParentId(), false);
            if (isParentElementVisible(pathToParent)) {
                pathsToRefresh.add(pathToParent);
            }
        }
        return pathsToRefresh;
    }

    private boolean isParentElementVisible(String pathToParent) {
        return dCacheService.getDomain(pathToParent, getCurrentProfileCode()) != null;
    }

    protected abstract void removeAdditionalAction(DomainElementBasicDto data, TreeNode node);

    /**
     * Combines the write and the studio modification rights checks for the profile currently held
     * in GuiStorage.
     */
    public boolean isWriteAccessAndHasHyperonStudioModificationRight() {
        return accessService.containsHyperonStudioModificationAndWriteRights(guiStorage.getCurrentProfileCode());
    }

    @Override
    public void editionStatus(final boolean started) {
    }

    @Override
    public void elementClicked(final DomainElementBasicDto dto, final TreeNode parentNode) {
        // An element that has not been saved yet has no tree position, so a click on it is
        // ignored.
        if (dto.isNew()) {
            return;
        }
        if (dto instanceof DomainReferenceDto) {
            if (((DomainReferenceDto) dto).isBroken()) {
                Notification.show(Messages.message("common.reference.broken"));
                return;
            }
            // The path segments are walked in order. A segment with no "[" only gets an update
            // event for the path so far plus that segment, and is never appended to fullPath. A
            // bracketed segment is appended, shown as a tray notification and updated. For the
            // segments "a[1]", "c", "b[2]", the updates go to "/a[1]/", "/a[1]/c/" and
            // "/a[1]/b[2]/", and the final select goes to "/a[1]/b[2]/".
            List<String> elementPath = deService.findPathsToReloadForReference(dto.getId());
            StringBuilder fullPath = new StringBuilder("/");
            for (String path : elementPath) {
                if (!path.contains("[")) {
                    optionallyReloadCollectionWithProblems(fullPath, path);
                } else {
                    fullPath.append(path).append("/");
                    Notification.show(fullPath.toString(), Notification.Type.TRAY_NOTIFICATION);
                    reloadOptionallyCurrentCollection(true, fullPath.toString());
                }
            }
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(fullPath.toString())));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(fullPath.toString())));
        } else {
            // A null result means the cache has no collection entry for the id under this profile,
            // so the click does nothing.
            Object[] codeVisibility = dCacheService.findCollectionCodeAndVisibility(dto.getId(),
                    getCurrentProfileCode());
            if (codeVisibility == null) {
                return;
            }
            PathResolver resolver = new PathResolver(parentNode, (String) codeVisibility[0], dto.getCode(), false);
            // The parent collection is refreshed only when index 1 says it is visible. The element
            // path itself is always updated and selected.
            reloadOptionallyCurrentCollection((Boolean) codeVisibility[1], resolver.getParentPath());
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(resolver.getElementPath())));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(resolver.getElementPath())));

        }
    }

    private void optionallyReloadCollectionWithProblems(StringBuilder fullPath, String path) {
        if (!path.contains("[")) {
            // A copy is built so that the caller's fullPath stays unchanged for the segments that
            // follow.
            StringBuilder tmpPath = new StringBuilder(fullPath.toString()).append(path).append("/");
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(tmpPath)));
        }
    }

    /**
     * The flag is unboxed, so it must not be null.
     */
    private void reloadOptionallyCurrentCollection(Boolean collectionVisibile, String parentPath) {
        if (collectionVisibile) {
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(parentPath)));
        }
    }

    @Override
    public void processAddReference(final DomainTreeElementDto treeElement, final TreeNode node) {
        String parentPath = getParentPath(node);
        // Candidates are looked up by the parent path and the tree element's collection code and
        // parent type code. An empty set only shows a notification and opens no window.
        Set<DomainReferenceDto> refObjects = dCacheService.findElementsToReference(parentPath,
                treeElement.getCollectionCode(), treeElement.getCollectionParentTypeCode(), getCurrentProfileCode());
        if (refObjects.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.addReference.noElements"));
        } else {
            // get codes of domain elements displayed as children of the selected collection
            Set<String> codesOfChildren = dCacheService.findChildrenCodes(parentPath,
                    treeElement.getCollectionCode(), null, getCurrentProfileCode());
            DomainReferenceSelectionWindow window = new DomainReferenceSelectionWindow(
                    Messages.message("domain.view.collection.reference.set.title"),
                    refObjects, codesOfChildren);

            // The window calls this handler with true on accept, and the saving happens only at
            // that point.
            window.withHandler(result -> saveReferencesAndFireEvents(result, node, window, treeElement));
            window.open();
        }
    }

    /**
     * The node must be non-null, since its parent is read. On a true result, the selected
     * references are saved under the node's parent id and the tree element's id. The reload target
     * is the node's parent, or the grandparent when the node's path code has no "[" and a parent
     * exists.
     */
    private void saveReferencesAndFireEvents(boolean result, TreeNode node,
                                             DomainReferenceSelectionWindow window, DomainTreeElementDto treeElement) {
        Integer parentId = getParentId(node);
        if (result) {
            deService.saveReferences(window.getSelected(), parentId, treeElement.getId(), getCurrentProfileCode());
            TreeNode nodeToReload = node.getParentNode();
            if (isCollectionNodeToReload(node, nodeToReload)) {
                nodeToReload = node.getParentNode().getParentNode();
            }
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(nodeToReload)));
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(node)));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(node)));
        }
    }

    @Override
    public void processAddCopy(final DomainTreeElementDto treeElement, final TreeNode node) {
        // Both values come from the subclass hooks, and the parent path is reused later inside the
        // confirm handler.
        Integer parentId = getParentId(node);
        String parentPath = getParentPath(node);

        log.trace(" parentId {}, parentPath {}", parentId, parentPath);
        List<DomainReferenceDto> elementsToCopy = dCacheService.findElementsToCopy(parentPath, treeElement.getCode(),
                treeElement.getCollectionParentTypeCode(), getCurrentProfileCode());
        if (elementsToCopy.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.copyElement.noElements"));
        } else {
            // Only the collection id is set here. The same object is passed to the window and then
            // to makeDeepCopy.
            DomainReferenceDto newElementParams = new DomainReferenceDto();
            newElementParams.setCollectionId(treeElement.getId());

            DomainCopySelectionWindow window = new DomainCopySelectionWindow(
                    Messages.message("domain.view.collection.copyElement.title"),
                    elementsToCopy, newElementParams, getCodesOfChildElements(parentPath, treeElement.getId()));
            window.withHandler(new ConfirmDialogBox.MessageBoxResultHandler() {
                @Override
                public void handleResult(final boolean result) {
                    if (result) {
                        deService.makeDeepCopy(parentPath, newElementParams, getCurrentProfileCode());
                        // Without a node there is nothing in the tree to reload, so the collection
                        // view is shown again instead.
                        if (node != null) {
                            TreeNode nodeToReload = getNotToReload(node);
                            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(nodeToReload)));
                            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(node)));
                            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(node)));
                        } else {
                            eventBus.fireEvent(Event.newShowEvent(DomainCollectionPresenter.class));
                        }
                    }
                }

                // Applies the same parent-or-grandparent rule as saveReferencesAndFireEvents, and
                // returns null unchanged when given null.
                private TreeNode getNotToReload(TreeNode node) {
                    TreeNode nodeToReload = node;
                    if (node != null) {
                        nodeToReload = node.getParentNode();
                        if (isCollectionNodeToReload(node, nodeToReload)) {
                            nodeToReload = node.getParentNode().getParentNode();
                        }
                    }
                    return nodeToReload;
                }
            });
            window.open();
        }
    }

    /**
     * Codes of the elements already in the collection with this id under the parent path, so that
     * the copy window can see which codes are taken.
     */
    private List<String> getCodesOfChildElements(String parentPath, Integer id) {
        List<String> result = new ArrayList<>();
        for (DomainTreeElementDto element: dCacheService.findCollectionElements(parentPath, id, getCurrentProfileCode())) {
            result.add(element.getCode());
        }

        return result;
    }

    protected abstract String getParentPath(TreeNode parentNode);

    /**
     * A node whose path code has no "[" counts as a collection node, so its reload moves up one
     * extra level. A missing parent prevents that.
     */
    private boolean isCollectionNodeToReload(TreeNode node, TreeNode nodeToReload) {
        return !node.getNodePathCode().contains("[") && nodeToReload != null;
    }


    protected abstract Integer getParentId(TreeNode node);

    @Override
    public UserManagementService getUserManagementService() {
        return userManagementService;
    }

    @Override
    public DomainObjectImpl getElement(final String elementPath) {
        return dCacheService.getDomain(elementPath, getCurrentProfileCode());
    }

    /**
     * @return current profile
     */
    public String getCurrentProfileCode() {
        // Read on each call rather than stored, so every operation uses the profile held by
        // GuiStorage at that moment.
        return guiStorage.getCurrentProfileCode();
    }

    public DomainReferenceService getDomainReferenceService() {
        return domainReferenceService;
    }

    /**
     * Options for refreshAfterElementModification. By default the code is treated as unchanged,
     * the parent is reloaded and the node is selected. The setters return the same instance so
     * that calls can be chained. As a non-static inner class, an instance needs an enclosing
     * provider.
     */
    public class RefreshElementAttributes {
        private boolean codeChanged;
        private boolean reloadParent = true;
        private boolean fireSelectTreeNodeEvent = true;

        public RefreshElementAttributes withCodeChanged(boolean codeChanged) {
            this.codeChanged = codeChanged;
            return this;
        }

        public RefreshElementAttributes withReloadParent(boolean reloadParent) {
            this.reloadParent = reloadParent;
            return this;
        }

        public RefreshElementAttributes withFireSelectTreeNodeEvent(boolean fireSelectTreeNodeEvent) {
            this.fireSelectTreeNodeEvent = fireSelectTreeNodeEvent;
            return this;
        }
    }
}
