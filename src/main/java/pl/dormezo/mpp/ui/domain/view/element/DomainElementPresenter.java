/*
 * Drives the screen for a single domain element in a Vaadin UI. showView stores the selected tree
 * node, builds a DomainElementView from the domain cached for that node's full path and the
 * current profile, and puts the view into the main content. The view then calls back here to load
 * sub-collections, save attributes, extra attributes and regions, clone, delete, copy and navigate
 * to referenced parameters or functions. Writes go through the inherited element service and are
 * followed by refreshAfterElementModification or a tree-reload event, so the tree and the view
 * show the saved state. The node and view fields are set only by showView, and many later calls
 * read them, so showView has to run first.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import io.oblevik.runtime.decoder.FunctionCascadeParser;
import io.oblevik.runtime.decoder.ParamCascadeParser;
import io.oblevik.runtime.model.DomainObjectImpl;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationView;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractDomainCollectionActionProvider;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProvider;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProviderFactory;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.navigator.ParFunNavigator;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionService;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * UI-scoped, so each Vaadin UI gets its own instance, and the node and view fields belong to that
 * UI alone.
 */
@SpringComponent
@UIScope
@Navigateable("/domainPresentation/domainElement")
public class DomainElementPresenter extends AbstractDomainCollectionActionProvider implements ShowablePresenter, HyperonEventListener {
    private static final Logger log = LoggerFactory.getLogger(DomainElementPresenter.class);

    @Autowired
    private MpService mpService;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private RegionVersionSelectionService versionSelectionService;

    @Autowired
    private DomainExpImpService expImpService;

    @Autowired
    private NodeChildrenProviderFactory nodeChildrenProviderFactory;

    @Autowired
    private ParFunNavigator navigator;

    @Autowired
    private FilterSerializator filterSerializator;

    @Autowired
    private ParameterFilterService parameterFilterService;

    @Autowired
    private DomainFilterValuesHolder domainFilterValuesHolder;

    @Autowired
    private DomainElementService domainElementService;

    /**
     * Both fields stay null until showView runs; save, delete, editionStatus and the refresh paths
     * dereference them.
     */
    private DomainElementView view;
    private TreeNode node;

    /**
     * Runs after injection so the inherited event bus is already set; without registration onEvent
     * would never be called.
     */
    @PostConstruct
    public void registerAsListeners() {
        eventBus.register(this);
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Kept for later calls, which pass it to refreshes or read its parent, item id and full
        // path.
        node = parameters.getNode();

        // The cast assumes the main content is a DomainPresentationView; any other content type
        // throws ClassCastException.
        view = new DomainElementView(this, node, dCacheService.getDomain(node.getFullPath(), getCurrentProfileCode()), domainFilterValuesHolder);
        ((DomainPresentationView) UIUtils.getMainContent()).reloadMainPart(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createWithFullPath(parameters.getNode().getFullPath());
    }

    /**
     * Sub-collections come from the inherited cache service for the current profile; the caller
     * supplies the parent object.
     */
    List<DomainElementCollectionDto> findElementSubCollections(DomainObjectImpl parentNode) {
        log.debug("finding sub collections for domain element:{}", parentNode.getPath());
        return dCacheService.findElementSubCollections(parentNode, getCurrentProfileCode());
    }

    DomainElementDto getCompleteDomainElement(String elementPath) {
        log.debug("getting complete domain for element:{}", elementPath);
        return dCacheService.getCompleteDomainElement(elementPath, getCurrentProfileCode());
    }

    public void delete(DomainElementDto dto, List<DomainReferenceDto> referencesTo) {
        removeElementAndReferences(dto, node, referencesTo);
    }

    /**
     * The clone becomes a sibling of the shown element, so the children of the node's parent are
     * reloaded rather than the node itself.
     */
    void cloneObject(DomainElementDto dto) {
        log.debug("cloning object:{}", dto);
        deService.cloneObject(dto, getCurrentProfileCode());
        eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(node.getParentNode())));
        Notification.show(Messages.message("domain.view.clone.message"));
    }

    public void modify(DomainElementDto dto, List<DomainElementAttributeDto> attributes) {
        modify(dto, attributes, true);
    }

    /**
     * The dto's isNew flag is read before saving and passed as codeChanged, so a newly created
     * element is refreshed the same way as one whose code changed; the boolean controls whether
     * the refresh also selects the tree node.
     */
    public void modify(DomainElementDto dto, List<DomainElementAttributeDto> attributes, boolean fireSelectTreeNodeEvent) {
        log.debug("modifying element:{}. new attributes:{}", dto, attributes);
        boolean newElement = dto.isNew();
        DomainElementBasicDto newDto = deService.saveAttributes(dto, attributes, getCurrentProfileCode());
        refreshAfterElementModification(node, newDto, new RefreshElementAttributes().withCodeChanged(newElement).withFireSelectTreeNodeEvent(fireSelectTreeNodeEvent));
        Notification.show(Messages.message("domain.view.attribute.save.message"));
    }

    /**
     * Loads the available elements for the current profile and returns their codes, passing an
     * empty list as the second argument.
     */
    List<String> getFuncParamDictionaryType() {
        List<MpElementDecorator<?>> elements = MpElementDecorator.getAvailableElements(mpService, getCurrentProfileCode());
        return MpElementDecorator.getFunParamCodes(elements, Collections.emptyList());
    }

    /**
     * Uses the reference name without parameters; showParFun then parses it again to get the bare
     * code.
     */
    void navigateToAttributeRef(DomainElementAttributeDto elementAttribute) {
        navigateToAttributeRef(elementAttribute.getRefType(), elementAttribute.getRefNameWithoutParams());
    }

    void navigateToAttributeRef(DomainObjectTypeAttributeValueType type, String code) {
        showParFun(type, code);
    }

    /**
     * Only FUNCTION and PARAMETER are handled; any other attribute value type throws
     * IllegalArgumentException, so callers must limit navigation to those two.
     */
    private void showParFun(DomainObjectTypeAttributeValueType type, String code) {
        log.debug("navigating to element:{} with code:{}", type, code);
        switch (type) {
            case FUNCTION:
                navigator.navigateToFunction(parseFunctionCode(code));
                break;
            case PARAMETER:
                navigator.navigateToParameter(parseParameterCode(code));
                break;
            default:
                throw new IllegalArgumentException("DomainObjectTypeAttributeValueType " + type + " not supported");
        }
    }

    /**
     * A new parser is built for each call; the code handed to the navigator is the function code
     * taken from the parse result.
     */
    private String parseFunctionCode(String code) {
        FunctionCascadeParser parser = new FunctionCascadeParser();
        return parser.parse(code).getFunctionCode();
    }

    private String parseParameterCode(String code) {
        ParamCascadeParser parser = new ParamCascadeParser();
        return parser.parse(code).getParamCode();
    }

    /**
     * Extra attributes never change the element code, so codeChanged is always false here.
     */
    void modifyExtraAttr(DomainElementDto dto, List<DomainElementExtraAttrDto> attributes) {
        log.debug("modifying extra attributes:{} for element:{}", attributes, dto);
        DomainElementBasicDto newDto = deService.saveExtraAttr(dto, attributes, getCurrentProfileCode());
        refreshAfterElementModification(node, newDto, new RefreshElementAttributes().withCodeChanged(false));
        Notification.show(Messages.message("domain.view.dynamicAttribute.save.message"));
    }

    /**
     * The service may return null; in that case neither the refresh nor the confirmation runs, so
     * the user sees nothing.
     */
    void detachRegion(Integer id) {
        log.debug("detaching region for element id:{}", id);
        DomainElementDto dto = deService.detachRegionFromProduct(id, getCurrentProfileCode());
        if (dto != null) {
            refreshAfterElementModification(node, dto, new RefreshElementAttributes().withCodeChanged(false));
            Notification.show(Messages.message("dov.product.regionDetach.confirmation"));
        }
    }

    boolean isSessionActive() {
        return workSessionService.isActiveSession();
    }

    /**
     * The region has already been set by the caller; this method only refreshes the view and tree
     * and shows the message.
     */
    void reloadAfterRegionSet(DomainElementDto dto) {
        refreshAfterElementModification(node, dto, new RefreshElementAttributes().withCodeChanged(false));
        Notification.show(Messages.message("domain.view.region.set.message"));
    }

    /**
     * Delegates to the inherited save with the node and view stored by showView.
     */
    public void save(DomainElementDto dto) {
        super.save(dto, node, view);
    }


    @Override
    public void editionStatus(boolean started) {
        view.changeActionStatus(started);
    }

    @Override
    protected void saveAdditionalAction(DomainElementBasicDto saved, TreeNode node, boolean codeChanged) {
        refreshAfterElementModification(node, saved, new RefreshElementAttributes()
                .withCodeChanged(codeChanged)
                .withReloadParent(!node.getItemId().equals(saved.getParentId())));
    }

    @Override
    protected void updateParent(DomainElementBasicDto data, TreeNode node) {
        Integer parentId = getParentId(node);
        log.debug("updating element:{} with parent id:{}", data, parentId);
        data.setParentId(parentId);
    }

    @Override
    protected void removeAdditionalAction(DomainElementBasicDto data, TreeNode node) {
        // Removing an element of a collection on this screen refreshes in place without reloading
        // the parent; otherwise the shown element itself is gone, so the parent's children are
        // reloaded and the view is refreshed with null.
        if (view.isCollectionElementRemoved()) {
            refreshAfterElementModification(node, data, new RefreshElementAttributes()
                    .withCodeChanged(false)
                    .withReloadParent(false));
        } else {
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(node.getParentNode())));
            view.refresh(null);
        }
    }

    @Override
    public void onEvent(Event event) {
        // Only the accordion-open event is handled, and it restores the view's sections; every
        // other event type is ignored.
        if (event.getType() == Event.Type.ACCORDIONSELECTION_OPEN) {
            view.restoreSections();
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Sprawdza możliwości zapisania wartości.
     * Zapisanie wartości nie jest możliwe gdy istnieje już element w kolekcji o tej samej wartości i jego id jest różne od aktualnego
     */
    @Override
    public boolean isUniqueCodeInCollection(DomainElementBasicDto dto, String parentPath, String collectionCode) {
        // The dto's id is passed with the parent path and collection code, and the result is true
        // only when its code is absent from the returned set: siblings {A, B} with dto code B give
        // false, with code C give true.
        Set<String> codes = dCacheService.findChildrenCodes(parentPath, collectionCode, dto.getId(), getCurrentProfileCode());
        return !codes.contains(dto.getCode());
    }

    @Override
    protected Integer getParentId(TreeNode node) {
        // Assumes the tree item id is an Integer; any other type throws ClassCastException.
        return (Integer) node.getItemId();
    }

    @Override
    public boolean isElementInReference(Integer id) {
        // an id of -1 is never reported as referenced
        if (id.intValue() == -1) {
            return false;
        }
        // Any id other than -1 is checked by the element service; a null id throws
        // NullPointerException at intValue.
        return deService.isElementInReference(id);
    }

    @Override
    protected String getParentPath(TreeNode node) {
        return node.getFullPath();
    }


    void processCopyFrom(DomainElementDto dto, String path) {
        // Candidates are looked up under the given path for the dto's collection code, with null
        // as the third argument; an empty result only shows a notification and opens no window.
        List<DomainReferenceDto> elementsToSelect = dCacheService.findElementsToCopy(path, dto.getCollectionCode(), null, getCurrentProfileCode());
        if (elementsToSelect.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.copyElement.noElements"));
        } else {
            DomainCopyFromSelectionWindow window = new DomainCopyFromSelectionWindow(Messages.message("domain.view.collection.copyElement.title"), elementsToSelect);
            // The handler gets this presenter, the window and the dto of the element that receives
            // the copied attributes.
            window.withHandler(new AttributesCopyFromHandler(this, window, dto));
            window.open();
        }
    }

    void processCopyTo(DomainElementDto dto, String path) {
        // Uses the same lookup as processCopyFrom, but the window lets the user choose targets for
        // this element's attributes, under a different title key.
        List<DomainReferenceDto> elementsToSelect = dCacheService.findElementsToCopy(path, dto.getCollectionCode(), null, getCurrentProfileCode());
        if (elementsToSelect.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.copyElement.noElements"));
        } else {
            DomainCopyToSelectionWindow window = new DomainCopyToSelectionWindow(Messages.message("domain.view.collection.copyElements.title"), elementsToSelect);
            window.withHandler(new AttributesCopyToHandler(window, dto, this));
            window.open();
        }
    }

    void collectionClickedAction(TreeNode node) {
        // Hands the clicked collection node to DomainCollectionPresenter through a show event
        // instead of handling it here.
        eventBus.fireEvent(Event.newShowEvent(DomainCollectionPresenter.class, node));
    }

    NodeChildrenProvider getCollectionProvider() {
        // The provider is built for the profile that is current at call time, so a later profile
        // change needs a new call.
        return nodeChildrenProviderFactory.getCollectionProvider(getCurrentProfileCode());
    }

    /**
     * These getters expose injected services to the view, which has no injection of its own.
     */
    public RegionVersionSelectionService getVersionSelectionService() {
        return versionSelectionService;
    }

    public DomainExpImpService getExpImpService() {
        return expImpService;
    }

    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    public DomainElementService getDomainElementService() {
        return domainElementService;
    }
}
