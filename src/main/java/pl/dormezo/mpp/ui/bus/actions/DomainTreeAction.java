package pl.dormezo.mpp.ui.bus.actions;

import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Opens the domain tree screen and selects the node, which shows the node's presenter.
 */
public class DomainTreeAction implements NavigationAction {

    private final EventBus bus;
    private final TreeNode node;

    public DomainTreeAction(EventBus bus, TreeNode node) {
        this.bus = bus;
        this.node = node;
    }

    @Override
    public void process() {
        // A back event is not recorded in the history; the selected node's show is.
        bus.fireEvent(Event.newShowBackEvent(DomainPresentationPresenter.class));
        UpdateTreeParameters path = UpdateTreeParameters.createWithFullPath(node.getFullPath());
        bus.fireEvent(Event.newOpenTreeNodeChildrenEvent(path));
        bus.fireEvent(Event.newSelectTreeNodeEvent(path));
    }

    @Override
    public String toString() {
        return "DomainTreeAction " + node.getFullPath();
    }
}
