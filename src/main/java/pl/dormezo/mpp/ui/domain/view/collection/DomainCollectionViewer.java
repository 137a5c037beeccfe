package pl.dormezo.mpp.ui.domain.view.collection;

/**
 * A view showing domain collection elements, told by its presenter when they change.
 */
public interface DomainCollectionViewer {

    /**
     * Reloads the elements of the collection with the given id.
     */
    void refresh(Integer collectionId);

    void setCollectionElementRemoved();
}
