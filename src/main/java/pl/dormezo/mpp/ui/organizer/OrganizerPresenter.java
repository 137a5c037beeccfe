/*
 * Presents the organizer view at "/organizer", which lists the saved parameter filters and lets
 * the user delete or open them. Each showView call builds a fresh OrganizerView from every filter
 * ParameterFilterService returns and installs it as the main content. remove and goTo are called
 * back from that view. A domain filter is deserialized and opened as a node in the domain tree.
 * Any other filter is sent as a show event to a presenter chosen from the filter's type.
 */
package pl.dormezo.mpp.ui.organizer;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProviderFactory;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeFactory;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.filter.DomainFilter;
import pl.dormezo.mpp.ui.mp.parameter.filter.DomainNode;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterListPresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;

/**
 * One instance exists per Vaadin UI, so the view field belongs to a single browser UI.
 */
@SpringComponent
@UIScope
@Navigateable("/organizer")
public class OrganizerPresenter implements ShowablePresenter {

    private final ParameterFilterService          parameterFilterService;
    private final EventBus                        eventBus;
    private final FilterSerializator              filterSerializator;
    private final NodeChildrenProviderFactory     domainElementsProvider;
    private final GuiStorage                      guiStorage;
    /**
     * Null until showView first runs, and replaced on every show. remove depends on it having been
     * set.
     */
    private       OrganizerView                   view;

    @Override
    public void showView(ShowEventParameters parameters) {
        view = new OrganizerView(this, parameterFilterService.getAllFilters());
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Opening the organizer leaves the tree's current path unchanged.
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * The filter is deleted in the service before its component is removed from the view. If the
     * delete throws, the component stays on screen.
     */
    public void remove(ParameterFilterDto dto, OrganizerComponent instance) {
        parameterFilterService.delete(dto);
        view.remove(instance);
    }

    void goTo(ParameterFilterDto dto) {
        // Domain filters store a serialized DomainFilter, which is opened in the tree instead of
        // through a presenter.
        if (dto.isDomain()) {
            DomainFilter filter = filterSerializator.deserializeDomain(dto.getFilter());
            new DomainTreeAction(eventBus, createTreeNode(filter)).process();
        } else {
            // The filter DTO itself is the event payload for the chosen presenter.
            eventBus.fireEvent(Event.newShowEvent(getPresenter(dto), dto));
        }
    }


    /**
     * The node takes its path, label and token directly from the stored DomainNode. Its id is
     * narrowed with intValue(). Its children come from the provider for the current profile.
     */
    private TreeNode createTreeNode(DomainFilter filter) {
        DomainNode domainNode = filter.getDomainNode();
        return NodeFactory.createElementNode(domainNode.getFullPath(), domainNode.getId().intValue(), domainNode.getName(), domainNode.getNodePath(), domainElementsProvider.getElementsProvider(getCurrentProfileCode()));
    }

    /**
     * Maps the filter type to a presenter. SESSION goes to WorkSessionListPresenter. FUNCTION goes
     * to FunctionDetailsPresenter when the filter names one function, otherwise to the function
     * list. PARAMETER is handled the same way with the parameter presenters. Any other type throws
     * UnsupportedOperationException, and a null type fails on the switch with
     * NullPointerException.
     */
    private Class<? extends ShowablePresenter> getPresenter(ParameterFilterDto dto) {
        switch (dto.getType()) {
            case SESSION:
                return WorkSessionListPresenter.class;
            case FUNCTION:
                if (dto.isOneFunction()) {
                    return FunctionDetailsPresenter.class;
                } else {
                    return FunctionListPresenter.class;
                }
            case PARAMETER:
                if (dto.isOneParameter()) {
                    return ParameterDetailsPresenter.class;
                } else {
                    return ParameterListPresenter.class;
                }
            default:
                throw new UnsupportedOperationException();
        }
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public OrganizerPresenter(ParameterFilterService parameterFilterService, EventBus eventBus, FilterSerializator filterSerializator, NodeChildrenProviderFactory domainElementsProvider, GuiStorage guiStorage) {
        this.parameterFilterService = parameterFilterService;
        this.eventBus = eventBus;
        this.filterSerializator = filterSerializator;
        this.domainElementsProvider = domainElementsProvider;
        this.guiStorage = guiStorage;
    }
}
