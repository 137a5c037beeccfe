/*
 * Drives the domain presentation screen for one Vaadin UI. showView checks read access for the
 * current profile, warns about a missing root type and an invalid domain cache, then builds a
 * fresh DomainPresentationView and shows the root collection in it. Tree events from the UI event
 * bus are forwarded to the current view by full path. Clicking a node fires a show event for the
 * presenter class that the node names. The filter lives in the UI-scoped DomainFilterProvider and
 * is read each time the tree structure is built.
 */
package pl.dormezo.mpp.ui.domain.view;

import static pl.dormezo.mpp.ui.bus.event.Event.newShowBackEvent;
import static pl.dormezo.mpp.ui.bus.event.Event.newShowEvent;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.domaintree.DomainTreeFactory;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProvider;
import pl.dormezo.mpp.ui.domain.view.imports.DomainImportPopupValidator;
import pl.dormezo.mpp.ui.domain.view.imports.GuiDomainImporter;
import pl.dormezo.mpp.ui.tree.TreeNode;

@UIScope
@SpringComponent
@Navigateable("/domainPresentation")
public class DomainPresentationPresenter implements ShowablePresenter, HyperonEventListener {

    @Autowired
    private EventBus eventBus;
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    private AccessByProfileService accessService;
    @Autowired
    private DomainTypeService dtService;
    @Autowired
    private DomainExpImpService expImpService;
    @Autowired
    private DomainCacheService dcacheService;
    @Autowired
    private WorkSessionService wsService;
    @Autowired
    private DomainTreeFactory treeFactory;
    @Autowired
    private DomainFilterProvider domainFilterProvider;
    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    private GuiDomainImporter guiDomainImporter;
    @Autowired
    private DomainImportPopupValidator domainImportPopupValidator;

    private DomainPresentationView view;

    /**
     * Runs after injection, so eventBus is set; from then on onEvent receives this UI's events,
     * even before any view exists.
     */
    @PostConstruct
    public void registerAsListeners() {
        eventBus.register(this);
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // On denied read access, navigation is flagged as forbidden and the method returns before
        // a view is built, so view keeps its earlier value, which is null on the first show.
        if (accessService.isNoReadRight(guiStorage.getCurrentProfileCode())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }

        // A missing root type only produces a warning; the screen is still built.
        if (dtService.isNoRootSet(getCurrentProfileCode())) {
            Notification.show(Messages.message("domain.view.noRootType"), Notification.Type.WARNING_MESSAGE);
        }
        // The cache state is read only when a work session is present, and an invalid cache also
        // only produces a warning.
        if (wsService.getWorkSession(false) != null) {
            if (dcacheService.isInvalid(guiStorage.getCurrentProfileCode())) {
                Notification.show(Messages.message("domain.view.invalid"), Notification.Type.WARNING_MESSAGE);
            }
        }

        // Every successful show replaces the previous view, so tree state held by the old view is
        // dropped.
        view = new DomainPresentationView(this);
        UIUtils.setMainContent(view);
        // The back flag is passed on, so the root collection gets a back event when this screen
        // was reached by going back.
        showRootCollection(parameters.isFireFromBack());
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(
            ShowEventParameters parameters
    ) {
        // Showing this screen never changes the tree path.
        return UpdateTreeParameters.createUnchangedPath();
    }

    public List<TreeNode> getDomainTree() {
        // The structure is rebuilt from the current filter on every call.
        return treeFactory.buildStructure(domainFilterProvider.getFilter());
    }

    public void nodeClickedAction(TreeNode node) {
        Notification.show(node.getFullPath(), Notification.Type.TRAY_NOTIFICATION);
        Class<? extends ShowablePresenter> presenterClass = node.getPresenterClass();
        eventBus.fireEvent(newShowEvent(presenterClass, node));
    }

    @Override
    public void onEvent(Event event) {
        // Each tree event type maps to one view action on the event's full path, and any other
        // event type is ignored.
        if (event.getType() == Event.Type.UPDATE_TREE) {
            onTreeEvent(event, param -> view.getExpandNodeChildren(param.getFullPath()));
        } else if (event.getType() == Event.Type.RELOAD_TREE_NODE_CHILDREN) {
            onTreeEvent(event, param -> view.reloadTree(param.getFullPath()));
        } else if (event.getType() == Event.Type.OPEN_TREE_NODE) {
            onTreeEvent(event, param -> view.openNode(param.getFullPath()));
        } else if (event.getType() == Event.Type.SELECT_TREE_NODE) {
            onTreeEvent(event, param -> {
                // selectNode may return null, which showCorrectView ignores; otherwise the node's
                // children provider decides which presenter is shown.
                TreeNode node = view.selectNode(param.getFullPath());
                showCorrectView(node);
            });
        }
    }

    private void onTreeEvent(Event event, Consumer<UpdateTreeParameters> action) {
        // Events that arrive before the first successful showView are dropped because there is no
        // view yet.
        if (view != null) {
            UpdateTreeParameters parameters = (UpdateTreeParameters) event.getParameter();
            // Only parameters that are present and have a changed path trigger the action. The
            // cast expects every tree event to carry UpdateTreeParameters.
            if (parameters != null && parameters.isPathChanged()) {
                action.accept(parameters);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    void showCorrectView(TreeNode node) {
        if (node == null) {
            return;
        }
        NodeChildrenProvider childrenProvider = node.getChildrenProvider();
        // Unlike nodeClickedAction, which uses the node's own presenter class, this uses the
        // presenter class of the node's children provider.
        eventBus.fireEvent(newShowEvent(childrenProvider.getPresenterClass(), node));
    }

    void showRootCollection(boolean firedBack) {
        // A normal show event is fired on forward navigation, and a back event when this screen
        // was reached by going back.
        if (!firedBack) {
            eventBus.fireEvent(newShowEvent(DomainCollectionPresenter.class));
        } else {
            eventBus.fireEvent(newShowBackEvent(DomainCollectionPresenter.class));
        }
    }

    void reloadLayout(float width) {
        // Precondition: showView has already created the view.
        view.reloadLayout(width);
    }

    void reloadPage() {
        // Fires a show event for this presenter so that showView runs again and builds a new view,
        // then tells the global bus that a work-session element changed.
        eventBus.fireEvent(newShowEvent(DomainPresentationPresenter.class));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
    }

    public void setFilter(String value) {
        // Only the text changes here; the tree picks it up the next time getDomainTree is called.
        domainFilterProvider.setFilter(value);
    }

    public String getFilter() {
        return domainFilterProvider.getFilter().getFilter();
    }

    public DomainFilter getDomainFilter() {
        return domainFilterProvider.getFilter();
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public DomainExpImpService getExpImpService() {
        return expImpService;
    }

    public GuiDomainImporter getGuiDomainImporter() {
        return guiDomainImporter;
    }

    public DomainImportPopupValidator getDomainImportPopupValidator() {
        return domainImportPopupValidator;
    }

}
