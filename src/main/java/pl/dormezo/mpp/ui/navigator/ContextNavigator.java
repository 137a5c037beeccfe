/*
 * Turns a context type name, or a type name plus an attribute name, into a show event for
 * ContextTypesDefinitionPresenter. Every lookup goes through ContextTypesDefinitionService and
 * uses the profile code read from GuiStorage. A failed lookup shows a localized notification and
 * returns without firing any event. For an attribute, the type is resolved first, then that type's
 * attributes are scanned by name, and both ids travel in one OpenContextElementDto.
 */
package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.context.OpenContextElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.context.ContextTypesDefinitionPresenter;

/**
 * Navigates to the SandboxTypes tree
 *
 * @see DomainNavigator
 */
@UIScope
@SpringComponent
public class ContextNavigator {

    private static final Logger           log = LoggerFactory.getLogger(ContextNavigator.class);
    private final        EventBus         eventBus;
    private final        GuiStorage       guiStorage;
    private final        ContextTypesDefinitionService  contextTypesDefinitionService;

    /**
     * A null result means the current profile has no type of this name. The user is told so and
     * nothing is sent on the bus.
     */
    void navigateToSandboxType(String typeName) {
        ContextTypeDto type = contextTypesDefinitionService.getTypeByName(typeName, getCurrentProfileCode());
        if (type == null) {
            Notification.show(Messages.message("common.context.type.not.found", typeName));
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("navigating to context type {}", typeName);
        }
        // The single-argument DTO carries only the type id, so the presenter is asked to open the
        // type itself rather than one of its attributes.
        OpenContextElementDto openElementDto = new OpenContextElementDto(type.getId());
        eventBus.fireEvent(Event.newShowEvent(ContextTypesDefinitionPresenter.class, openElementDto));
    }

    /**
     * The attribute search needs the type id, so it can only run after the type has been found. An
     * event is fired only when both lookups succeed.
     */
    void navigateToSandboxAttribute(String typeName, String attributeName) {
        ContextTypeDto type = contextTypesDefinitionService.getTypeByName(typeName, getCurrentProfileCode());
        if (type == null) {
            Notification.show(Messages.message("common.context.type.not.found", typeName));
            return;
        }
        // A null id covers two cases: the type has no attributes, or none of its attributes has
        // this name. Both show the same attribute-not-found notification, which names the
        // attribute and the type.
        Integer attributeId = getAttributeId(type.getId(), attributeName);
        if (attributeId == null) {
            Notification.show(Messages.message("common.context.attribute.not.found", attributeName, typeName));
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("navigating to attribute {} in type {}", attributeName, typeName);
        }
        OpenContextElementDto openElementDto = new OpenContextElementDto(type.getId(), attributeId);
        eventBus.fireEvent(Event.newShowEvent(ContextTypesDefinitionPresenter.class, openElementDto));
    }

    /**
     * Scans every attribute of the type in the order the service returns them and gives back the
     * id of the first exact, case-sensitive name match. If names repeat, the first one wins.
     * StringUtils.equals treats two nulls as equal, so a null name matches an attribute whose name
     * is null. Returns null when nothing matches.
     */
    private Integer getAttributeId(int typeId, String attributeName) {
        for (ContextAttributeDto attribute : contextTypesDefinitionService.getAllAttributes(typeId)) {
            if (StringUtils.equals(attributeName, attribute.getName())) {
                return attribute.getId();
            }
        }
        return null;
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public ContextNavigator(EventBus eventBus, GuiStorage guiStorage, ContextTypesDefinitionService contextTypesDefinitionService) {
        this.eventBus = eventBus;
        this.guiStorage = guiStorage;
        this.contextTypesDefinitionService = contextTypesDefinitionService;
    }
}
