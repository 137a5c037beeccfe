/*
 * Serves the domain definition screen: showView builds a DomainDefinitionView, and the view's
 * sections call back here for reads, saves, removals and uniqueness checks. Calls go to the domain
 * type and element services, and most take the current profile code from GuiStorage. The presenter
 * keeps a local cache of the profile's types and of its root type. getDomainTypesAndUpdateRoot
 * reloads both, and save, remove and changeRoot keep them in step after each service call.
 * Attribute saves and erasures fire a work-session element change event on the global bus, and
 * showView must run before a new type is saved, since that calls back into the view.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.google.common.base.Throwables;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.mp.service.domain.DomainTypeValidationResultHolder;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.imports.DomainImportPopupValidator;
import pl.dormezo.mpp.ui.domain.view.imports.GuiDomainImporter;
import pl.dormezo.mpp.ui.layout.main.MainPresenter;
import pl.dormezo.mpp.ui.test.MpElementDecorator;

/**
 * UI scope gives each Vaadin UI its own instance, so the types cache and rootType are held per UI.
 */
@UIScope
@SpringComponent
@Navigateable("/domainDefinition")
public class DomainDefinitionPresenter implements ShowablePresenter {
    private static final Logger log = LoggerFactory.getLogger(DomainDefinitionPresenter.class);

    @Autowired
    private MpService mpService;
    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    private DomainTypeService dtService;
    @Autowired
    private MainPresenter mainPresenter;
    @Autowired
    private DomainCacheService dcService;
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    private DomainExpImpService expImpService;
    @Autowired
    private GuiDomainImporter guiDomainImporter;
    @Autowired
    private DomainElementService domainElementService;
    @Autowired
    private UserManagementService userManagementService;
    @Autowired
    private DomainImportPopupValidator domainImportPopupValidator;

    /**
     * Set only by showView; saving a new type calls refreshComponents on it.
     */
    private DomainDefinitionView view;
    /**
     * Cache of the current profile's types, filled by getDomainTypesAndUpdateRoot and changed by
     * save and remove of a type.
     */
    private List<DomainTypeDto> types = new ArrayList<>();
    /**
     * The cached type flagged as root, or null when none is flagged or the root was removed.
     */
    private DomainTypeDto rootType;

    @Override
    public void showView(ShowEventParameters parameters) {
        // A new view is built on each show, replacing any earlier one as the main content.
        view = new DomainDefinitionView(this);
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing this screen leaves the navigation tree path as it is.
        return UpdateTreeParameters.createUnchangedPath();
    }

    List<DomainTypeDto> getDomainTypesAndUpdateRoot() {
        // Clearing first means types no longer returned by the service do not stay in the cache.
        // The caller gets a copy, so later adds and removes on the cache do not change its list.
        types.clear();
        types.addAll(dtService.getTypesForProfile(getCurrentProfileCode()));
        rootType = findRoot();
        return new ArrayList<>(types);
    }

    /**
     * Returns the first type with the root flag, or null for an empty list or when no type is
     * flagged.
     */
    private DomainTypeDto findRoot() {
        for (DomainTypeDto type : types) {
            if (type.isRootType()) {
                return type;
            }
        }
        return null;
    }

    public void save(DomainTypeDto data) {
        // Only a newly created type is added to the cache and makes the view reload its sections
        // for the new id. A saved edit of an existing header leaves the cached entry untouched.
        final boolean newDto = data.isNew();
        DomainTypeDto saved = dtService.saveHeader(data, getCurrentProfileCode());
        if (newDto) {
            types.add(saved);
            view.refreshComponents(saved.getId());
        }
    }

    public void remove(DomainTypeDto domainType) {
        // The cache and rootType change only after the service call returns, so a failing removal
        // leaves them as they were.
        log.debug("removing type:{}", domainType);
        dtService.remove(domainType);
        types.remove(domainType);
        if (domainType.equals(rootType)) {
            rootType = null;
        }
    }

    void setAsRoot(DomainTypeDto type) {
        log.debug("setting type:{} as root", type);
        changeRoot(type, true);
    }

    void removeRoot(DomainTypeDto type) {
        log.debug("removing root type:{}", type);
        changeRoot(type, false);
    }

    /**
     * The local flag and rootType change only after the service call returns, so a failing call
     * leaves them as they were. Removing the root passes no id, so the service clears the stored
     * root and sets none.
     */
    private void changeRoot(DomainTypeDto type, boolean root) {
        dtService.setAsRoot(root ? type.getId() : null, getCurrentProfileCode());
        type.setRootType(root);
        rootType = root ? type : null;
    }

    boolean isRootSet() {
        // rootType is set by findRoot and changeRoot, and cleared by remove and by removing the
        // root.
        return rootType != null;
    }

    List<DomainTypeCollectionDto> getCollectionList(Integer typeId) {
        return dtService.getCollectionList(typeId);
    }

    public void remove(DomainTypeCollectionDto data) {
        dtService.remove(data);
    }

    public void save(DomainTypeCollectionDto data) {
        log.debug("saving type collection:{}", data);
        final DomainTypeCollectionDto saved = dtService.save(data);
        log.debug("saved type collection:{}", saved);
    }

    public void remove(DomainTypeAttributeDto data) {
        dtService.remove(data);
    }

    /**
     * On success, a work-session element change event is fired. On any exception, the error is
     * logged and the root cause's message is shown as an error notification. The main presenter
     * then forces a work session update, and the exception is not rethrown to the caller.
     */
    public void save(DomainTypeAttributeDto data,
                     DomainTypeAttributeActions action,
                     DomainTypeValueDto previousDefault) {
        try {
            dtService.save(data, action, previousDefault, getCurrentProfileCode());
            eventBusGlobal.fireEvent(Event.newWSElementChange());
        } catch (Exception e) {
            log.error("", e);
            Notification.show(
                    Messages.message("domainDefinition.dta.update.error", Throwables.getRootCause(e).getMessage()),
                    Notification.Type.ERROR_MESSAGE);
            mainPresenter.workSessionForceUpdate();
        }
    }

    /**
     * Objects.equals treats two nulls as equal, so with no root and a null id this returns false.
     * With root id 5 and selected id 7 it returns true.
     */
    boolean isSelectedTypeNotRoot(Integer selectedTypeId) {
        return !Objects.equals(getRootTypeId(), selectedTypeId);
    }

    private Integer getRootTypeId() {
        return rootType == null ? null : rootType.getId();
    }


    /**
     * The service's list is sorted in place by group order, then attribute order, then code. For
     * example, (group 1, order 2, "b") comes before (group 2, order 0, "a"). Two attributes with
     * group 1 and order 0 are ordered by code, "a" before "b".
     */
    List<DomainTypeAttributeDto> getAttributeList(Integer selectedTypeId) {
        final List<DomainTypeAttributeDto> attributes = dtService.getAttributeList(selectedTypeId);
        attributes.sort((o1, o2) -> {
            final int group = o1.getGroupOrder() - o2.getGroupOrder();
            if (group == 0) {
                final int order = o1.getAttrOrder() - o2.getAttrOrder();
                if (order == 0) {
                    return o1.getCode().compareTo(o2.getCode());
                }
                return order;
            }
            return group;
        });
        return attributes;
    }

    /**
     * Gathers the elements available to the current profile and takes their function parameter
     * codes, with an empty list passed as the second argument.
     */
    List<String> getFunParamList() {
        List<MpElementDecorator<?>> elements =
                MpElementDecorator.getAvailableElements(mpService, getCurrentProfileCode());
        return MpElementDecorator.getFunParamCodes(elements, Collections.emptyList());
    }

    boolean isUniqueCodeInCollection(int typeId, String code, int id) {
        return dtService.isUniqueCodeInCollection(typeId, code, id);
    }

    boolean isUniqueCodeInAttribute(Integer typeId, String code, int id) {
        return dtService.isUniqueCodeInAttribute(typeId, code, id);

    }

    boolean isUniqueCode(String code, int id) {
        return dtService.isUniqueCode(getCurrentProfileCode(), code, id);
    }

    void saveCollectionOrder(Integer typeId, Collection<DomainTypeCollectionDto> typeCollectionDtos) {
        // Ids are passed in the iteration order of the given collection, which is the order being
        // saved.
        List<Integer> ids = typeCollectionDtos.stream()
                .map(AbstractCommonDto::getId)
                .collect(Collectors.toList());
        log.debug("saving new order of collection types:{} for type:{}", ids, typeId);
        dtService.saveCollectionOrder(typeId, ids);
        dcService.getDomain("/", getCurrentProfileCode());
    }

    DomainTypeValidationResultHolder isValidToRemove(DomainTypeDto data) {
        return dtService.isTypeValidToRemove(data, getCurrentProfileCode());
    }

    boolean isMoreThanOneElementPerCollection(int collectionId) {
        return domainElementService.isMoreThanOneElementPerCollection(collectionId, getCurrentProfileCode());
    }

    List<DomainElementInfo> getElementsAttr(int attrId) {
        return domainElementService.findAllElementsWithAttr(attrId);
    }

    List<DomainElementInfo> getElementsInOpenSession(int attrId) {
        return domainElementService.findElementsInOpenSessionWithAttr(attrId);
    }

    List<DomainElementInfo> getElementsColl(Integer collId) {
        return domainElementService.findAllElementsWithColl(collId);
    }

    Map<String, List<String>> getAttributeOrder(Integer typeId) {
        return dtService.getAttributeOrder(typeId);
    }

    void saveAttributeOrder(Integer typeId, List<String> groupOrder, Map<String, List<String>> attributeOrder) {
        dtService.saveAttributeOrder(typeId, groupOrder, attributeOrder);
    }

    /**
     * The service result is returned unchanged after the element change event fires. Unlike the
     * attribute save, exceptions from the service are not caught here.
     */
    int eraseAttribute(DomainTypeAttributeDto data) {
        int result = dtService.clearAttribute(data, getCurrentProfileCode());

        eventBusGlobal.fireEvent(Event.newWSElementChange());

        return result;
    }

    boolean isCollectionUsedInConfiguration(int collectionId) {
        // True when at least one element refers to the collection; CollectionUtils.isNotEmpty
        // counts a null result as empty.
        return CollectionUtils.isNotEmpty(domainElementService.findAllElementsWithColl(collectionId));
    }

    public String getCurrentProfileCode() {
        // Read from GuiStorage on each call, so a profile change applies to the next service call.
        return guiStorage.getCurrentProfileCode();
    }

    /**
     * These accessors hand injected beans to code that holds only the presenter.
     */
    public DomainExpImpService getExpImpService() {
        return expImpService;
    }

    public GuiDomainImporter getGuiDomainImporter() {
        return guiDomainImporter;
    }

    public UserManagementService getUserManagementService() {
        return userManagementService;
    }

    public DomainImportPopupValidator getDomainImportPopupValidator() {
        return domainImportPopupValidator;
    }

    public List<DomainTypeDto> getTypes() {
        // Returns the cache list itself, not a copy like getDomainTypesAndUpdateRoot does.
        return types;
    }
}
