/*
 * Lists either all root collections, when built without a parent node, or the single collection of
 * that node, each as a section. The presenter supplies the data. `collectionSections` owns the
 * rendered sections and receives later refresh and edit-status calls.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import java.util.ArrayList;
import java.util.List;

import io.oblevik.runtime.model.DomainObjectImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainReferenceService;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AbstractListView;

public class DomainCollectionView extends AbstractListView implements DomainCollectionViewer {

    private static final long serialVersionUID = -1791711008264914414L;
    private final transient DomainCollectionPresenter presenter;
    private final transient TreeNode parentNode;

    /**
     * Created in `initBody`; `refresh` and `changeActionStatus` dereference it, so they need the
     * body to be built first.
     */
    private transient DomainCollectionSectionsComponent collectionSections;

    DomainCollectionView(DomainCollectionPresenter presenter, TreeNode parentNode) {
        // Both fields are assigned before `init()`, so any overridden hook it reaches already sees
        // the presenter and node.
        this.presenter = presenter;
        this.parentNode = parentNode;
        init();
        setId("dcv");
    }

    @Override
    protected void initBody() {
        List<DomainTreeElementDto> collections = new ArrayList<>();
        // With no parent node the presenter's list replaces the empty one. Otherwise the one
        // collection is found by the node's collection code and parent type code, giving a
        // one-item list.
        if (isRootCollections()) {
            collections = presenter.findRootCollections();
        } else {
            DomainTreeElementDto dto =
                    presenter.getCollection(parentNode.getCollectionCode(), parentNode.getCollectionParentTypeCode());
            collections.add(dto);
        }
        collectionSections = new DomainCollectionSectionsComponent();
        // For a null parent node the path resolves to "/", so the root element is loaded.
        DomainObjectImpl mpElement = presenter.getElement(PathResolver.getElementPath(parentNode));
        collectionSections.initSections(collections, mainLayout, presenter, parentNode, this, mpElement);
    }

    private boolean isRootCollections() {
        return parentNode == null;
    }

    @Override
    protected void setRoot() {
        // Only a view under a node fills the available space; the root view keeps its natural
        // size.
        if (!isRootCollections()) {
            mainLayout.setSizeFull();
        }
        setCompositionRoot(mainLayout);
    }

    @Override
    public void refresh(Integer collectionId) {
        collectionSections.refresh(collectionId);
    }

    @Override
    public void setCollectionElementRemoved() {

    }

    void changeActionStatus(boolean started) {
        collectionSections.changeActionStatus(started);
    }

    List<DomainReferenceDto> getReferences(DomainElementBasicDto dto) {
        // References are looked up within the current profile.
        return presenter.getDomainReferenceService().findReferencesOf(dto, presenter.getCurrentProfileCode());
    }

    DomainReferenceService getDomainReferenceService() {
        return presenter.getDomainReferenceService();
    }
}
