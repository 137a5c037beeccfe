/*
 * Opens one domain element in the domain tree from its slash-delimited path. The element is
 * fetched from DomainCacheService for the current profile. If that lookup fails, the parent path
 * is tried once. The element that is found is wrapped in a tree node, and a DomainTreeAction is
 * processed with it on the event bus. Only when both lookups fail is a warning logged and a
 * warning notification shown.
 */
package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.model.MpTreeDomain;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProviderFactory;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeFactory;

/**
 * Navigates to the domain tree.
 *
 * @see ParFunNavigator
 */
@UIScope
@SpringComponent
class DomainNavigator {
    private static final Logger log = LoggerFactory.getLogger(DomainNavigator.class);
    private final GuiStorage guiStorage;
    private final EventBus eventBus;
    private final DomainCacheService domainCacheService;
    private final NodeChildrenProviderFactory elementsChildrenProvider;

    /**
     * The path variable tracks which path was actually resolved, so after the fallback the node is
     * built from the parent path. The log and notification messages still show the path that was
     * requested.
     */
    void navigateToDomainElement(String elementPath) {
        DomainElementDto element = domainCacheService.getCompleteDomainElement(elementPath, guiStorage.getCurrentProfileCode());
        String path = elementPath;
        if (element == null) {
            // fall back to the parent element of the given path
            StringBuilder pathBuilder = new StringBuilder(elementPath.substring(0, elementPath.length() - 1));
            path = pathBuilder.substring(0, pathBuilder.lastIndexOf("/") + 1);
            element = domainCacheService.getCompleteDomainElement(path, guiStorage.getCurrentProfileCode());
        }
        if (element == null) {
            log.warn("domain element not found:{}", elementPath);
            Notification.show(Messages.message("common.domainElementNotFound", elementPath), Notification.Type.WARNING_MESSAGE);
            return;
        }
        // The node is always created with a path ending in '/'. So "/Entity/Product" is passed on
        // as "/Entity/Product/".
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        if (log.isDebugEnabled()) {
            log.debug("navigating to domain element:{}", elementPath);
        }
        // The node label is "code-name". Its token comes from MpTreeDomain.fullTokenResolver with
        // the collection code and element code. Its children come from the provider for the
        // current profile.
        new DomainTreeAction(eventBus, NodeFactory.createElementNode(path, element.getId(), concatenateCodeWithName(element.getCode(), element.getName()), MpTreeDomain.fullTokenResolver(element.getCollectionCode(), element.getCode()), elementsChildrenProvider.getElementsProvider(guiStorage.getCurrentProfileCode()))).process();
    }

    /**
     * For example, code "P1" and name "Product" give "P1-Product". A null part is written as the
     * text "null" by string concatenation.
     */
    private String concatenateCodeWithName(String elementCode, String elementName) {
        return elementCode + "-" + elementName;
    }

    public DomainNavigator(GuiStorage guiStorage, EventBus eventBus, DomainCacheService domainCacheService, NodeChildrenProviderFactory elementsChildrenProvider) {
        this.guiStorage = guiStorage;
        this.eventBus = eventBus;
        this.domainCacheService = domainCacheService;
        this.elementsChildrenProvider = elementsChildrenProvider;
    }
}
