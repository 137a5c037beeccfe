/*
 * Builds the domain screen as a horizontal split panel. The left side holds the
 * DomainTreeComponent created with the presenter. The right side is a full-size layout into which
 * reloadMainPart swaps one content component at a time. The presenter forwards tree events here by
 * full path, and reloadLayout resizes the left side.
 */
package pl.dormezo.mpp.ui.domain.view;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;

import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Main domain collections panel.
 */
public class DomainPresentationView extends CustomComponent {

    private static final long serialVersionUID = -3718259277109692216L;

    /**
     * Pixel width of the tree side; the open width is used both as the initial divider position
     * and as its minimum.
     */
    static final int LEFT_TREE_POPUP_OPEN_WIDTH = 320;
    static final int LEFT_TREE_POPUP_CLOSE_WIDTH = 30;

    private HorizontalLayout mainLayout;
    private DomainTreeComponent treeComponent;

    private HorizontalSplitPanel fullPartLayout;

    DomainPresentationView(DomainPresentationPresenter presenter) {
        init(presenter);
        setId("dpv");
    }

    private void init(DomainPresentationPresenter presenter) {
        setSizeFull();

        fullPartLayout = new HorizontalSplitPanel();
        fullPartLayout.setSizeFull();
        // Initial divider position matches the minimum set separately in createLeftPart.
        fullPartLayout.setSplitPosition(LEFT_TREE_POPUP_OPEN_WIDTH, Sizeable.Unit.PIXELS);

        createLeftPart(presenter, fullPartLayout);
        createMainPart(fullPartLayout);

        setCompositionRoot(fullPartLayout);
    }


    private void createLeftPart(DomainPresentationPresenter presenter, HorizontalSplitPanel fullPartLayout) {
        treeComponent = new DomainTreeComponent(presenter);
        fullPartLayout.setFirstComponent(treeComponent);
        fullPartLayout.setMinSplitPosition(LEFT_TREE_POPUP_OPEN_WIDTH, Sizeable.Unit.PIXELS);
    }

    private void createMainPart(HorizontalSplitPanel fullPartLayout) {
        mainLayout = Layouts.horizontalLayoutWithoutSpacing();
        mainLayout.setSizeFull();
        mainLayout.addStyleName("mainPart");

        fullPartLayout.setSecondComponent(mainLayout);
    }

    public void reloadMainPart(Component view) {
        // Clearing first keeps at most one component in the main part.
        mainLayout.removeAllComponents();
        mainLayout.addComponent(view);
    }

    void getExpandNodeChildren(String fullPathOfNode) {
        treeComponent.expandNode(fullPathOfNode);
    }

    void reloadTree(String fullPath) {
        // The root path "/" reloads the whole tree, and any other path reloads only that node.
        if (fullPath.equals("/")) {
            treeComponent.reloadTree();
        } else {
            treeComponent.reloadNode(fullPath);
        }
    }

    @SuppressWarnings("rawtypes")
    TreeNode selectNode(String fullPath) {
        return treeComponent.selectNodeByFullPath(fullPath);
    }

    void reloadLayout(float width) {
        // Position and minimum get the same width, so the divider cannot be dragged left of it;
        // with 320 the tree side starts at 320 px and never gets narrower.
        fullPartLayout.setSplitPosition(width, Sizeable.Unit.PIXELS);
        fullPartLayout.setMinSplitPosition(width, Sizeable.Unit.PIXELS);
        // Marking the components dirty makes Vaadin send their changed state to the client, so the
        // new widths take effect.
        fullPartLayout.markAsDirtyRecursive();
        mainLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        mainLayout.markAsDirty();
    }

    void openNode(String fullPath) {
        // The whole tree is reloaded before the node is opened, so the path is looked up in
        // freshly built tree data.
        treeComponent.reloadTree();
        treeComponent.openTreeNode(fullPath);
    }
}
