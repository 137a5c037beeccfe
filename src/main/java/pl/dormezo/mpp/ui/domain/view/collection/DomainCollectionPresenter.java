/*
 * Backs the domain collection screen of the tree. `showView` builds a new `DomainCollectionView`
 * for the event's node and puts it into the main part of the presentation view. After a save or
 * remove, the subclass hooks fire a reload event for the node's children and then refresh that
 * view by collection id. Cache lookups and uniqueness checks are all scoped by the current profile
 * code. `showView` must run before the save, remove or edition hooks, because they dereference
 * `view`.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationView;
import pl.dormezo.mpp.ui.tree.TreeNode;

@SpringComponent
@UIScope
@Navigateable("/domainPresentation/domainCollection")
public class DomainCollectionPresenter extends AbstractDomainCollectionActionProvider implements ShowablePresenter {

    /**
     * Replaced on every `showView`; any earlier view instance is no longer reachable from here.
     */
    private DomainCollectionView view;

    @Override
    public void showView(ShowEventParameters parameters) {
        view = new DomainCollectionView(this, parameters.getNode());
        ((DomainPresentationView) UIUtils.getMainContent()).reloadMainPart(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // A present node fixes the tree path to that node's full path; a null node leaves the tree
        // path as it was.
        if (isRootCollections(parameters)) {
            return UpdateTreeParameters.createWithFullPath(parameters.getNode().getFullPath());
        }
        return UpdateTreeParameters.createUnchangedPath();
    }

    private boolean isRootCollections(ShowEventParameters parameters) {
        return parameters.getNode() != null;
    }

    /**
     * Used by the view when it has no parent node, to list every root collection for the current
     * profile.
     */
    List<DomainTreeElementDto> findRootCollections() {
        return dCacheService.findCollectionOfRootType(true, null, getCurrentProfileCode());
    }

    @Override
    protected void saveAdditionalAction(DomainElementBasicDto saved, TreeNode node, boolean codeChanged) {
        // The tree reload is fired before the view refresh, so both show the saved element; the
        // refresh targets the saved element's collection.
        eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(node)));
        view.refresh(saved.getCollectionId());
    }

    @Override
    protected void updateParent(DomainElementBasicDto data, TreeNode node) {
        data.setParentId(getParentId(node));
    }

    @Override
    protected void removeAdditionalAction(DomainElementBasicDto data, TreeNode node) {
        eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(node)));
        view.refresh(data.getCollectionId());
    }

    /**
     * The dto's own id is passed to the lookup. The result is true when its code is absent from
     * the returned set, e.g. codes {A, B} with code C gives true.
     */
    @Override
    public boolean isUniqueCodeInCollection(DomainElementBasicDto dto, String parentPath, String collectionCode) {
        Set<String> codes = dCacheService.findChildrenCodes(parentPath, collectionCode, dto.getId(),
                getCurrentProfileCode());
        return !codes.contains(dto.getCode());
    }

    DomainTreeElementDto getCollection(String collectionCode, String parentTypeCode) {
        return dCacheService.getCollection(collectionCode, parentTypeCode, getCurrentProfileCode());
    }

    @Override
    protected Integer getParentId(TreeNode node) {
        // A null node yields a null parent id rather than failing.
        if (node != null) return (Integer) node.getParentId();
        return null;
    }

    @Override
    protected String getParentPath(TreeNode node) {
        return PathResolver.getElementPath(node);
    }

    @Override
    public boolean isElementInReference(Integer id) {
        // The sentinel -1 answers false without a service call. The Integer is unboxed for the
        // comparison, so `id` must not be null.
        if (id == -1) return false;

        return deService.isElementInReference(id);
    }

    @Override
    public void editionStatus(boolean started) {
        view.changeActionStatus(started);
    }
}
