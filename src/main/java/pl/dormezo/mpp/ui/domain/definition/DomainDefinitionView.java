/*
 * Lays out the domain definition screen as three stacked sections: type definition, type
 * collections and type attributes. All three share the presenter and a single Guava EventBus made
 * per view, and the layout sits in a full-size panel. refreshComponents reloads the collection and
 * attribute sections for a type id; the presenter calls it after a new type is saved.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.google.common.eventbus.EventBus;
import com.vaadin.ui.Panel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AbstractListView;

public class DomainDefinitionView extends AbstractListView {
    private static final Logger log = LoggerFactory.getLogger(DomainDefinitionView.class);

    private static final long serialVersionUID = 2514449058597887798L;

    /**
     * Transient, so serializing the view skips the presenter reference.
     */
    private transient DomainDefinitionPresenter presenter;
    private DomainTypeDefinitionComponent typeDefinitionSection;
    private DomainTypeCollectionComponent collectionSection;
    private DomainTypeAttributeComponent attributesSection;

    DomainDefinitionView(DomainDefinitionPresenter presenter) {
        this.presenter = presenter;
        init();
    }

    @Override
    protected void initBody() {
        // One EventBus per view, shared by its three sections, so their events stay within this
        // screen.
        final EventBus eventBus = new EventBus();
        typeDefinitionSection = new DomainTypeDefinitionComponent(presenter,
                this,
                Messages.message("treeMenu.model.domain-definition"),
                eventBus);
        mainLayout.addComponent(typeDefinitionSection);
        collectionSection = new DomainTypeCollectionComponent(presenter, eventBus);
        mainLayout.addComponent(collectionSection);
        attributesSection = new DomainTypeAttributeComponent(presenter, eventBus);
        mainLayout.addComponent(attributesSection);
        // Extra height is split 3 : 3 : 0.3. That gives the type and collection sections about 48%
        // each (3 / 6.3) and the attributes section about 5%.
        mainLayout.setExpandRatio(typeDefinitionSection, 3f);
        mainLayout.setExpandRatio(collectionSection, 3f);
        mainLayout.setExpandRatio(attributesSection, 0.3f);
    }

    @Override
    protected void setRoot() {
        // The full-size panel scrolls its content when the sections are taller than the available
        // space.
        Panel panel = new Panel();
        panel.setSizeFull();
        panel.setContent(mainLayout);
        setCompositionRoot(panel);
    }

    void refreshComponents(Integer typeId) {
        // The type definition section is not refreshed here, only the sections that depend on the
        // chosen type id.
        collectionSection.refresh(typeId);
        attributesSection.refresh(typeId);
    }
}
