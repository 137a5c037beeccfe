/*
 * Builds one section component per collection into a given layout and remembers it by collection
 * id, so later calls can refresh a single section or switch actions in all of them.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.ui.Layout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.oblevik.runtime.model.DomainObjectImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * One section per collection of an element, kept by collection id so that a change in a
 * collection refreshes only its section.
 */
class DomainCollectionSectionsComponent {

    /**
     * Insertion order follows the collections list; a repeated id keeps only the later section
     * here, though both were added to the layout.
     */
    private final Map<Integer, DomainCollectionElementComponent> sections = new LinkedHashMap<>();

    void initSections(List<DomainTreeElementDto> collections, Layout layout, DomainCollectionActionProvider presenter,
                      TreeNode parent, DomainCollectionViewer view, DomainObjectImpl element) {
        for (DomainTreeElementDto collection : collections) {
            DomainCollectionElementComponent section =
                    new DomainCollectionElementComponent(presenter, collection, parent, view, element);
            sections.put(collection.getId(), section);
            layout.addComponent(section);
        }
    }

    /**
     * An id with no section is ignored.
     */
    void refresh(Integer collectionId) {
        DomainCollectionElementComponent section = sections.get(collectionId);
        if (section != null) {
            section.refresh(true);
        }
    }

    void changeActionStatus(boolean started) {
        // The flag is inverted: started true passes false to every section.
        sections.values().forEach(section -> section.changeActionStatus(!started));
    }
}
