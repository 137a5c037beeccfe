package pl.dormezo.mpp.util.ui.popup;

import java.util.Collection;

/**
 * Source of the items a PickerPopup lists, and what happens when one is removed or picked.
 */
public interface PickableDataManager<T> {

    Collection<T> getItems();

    void removeItem(T item);

    void selectAction(T item);
}
