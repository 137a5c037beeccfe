/*
 * Loads a tree node's children for a filter and names the presenter class that shows that kind of
 * node.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import java.util.List;

import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.tree.TreeNode;

public interface NodeChildrenProvider {
    List<TreeNode> getChildren(TreeNode node, DomainFilter filter);
    Class<? extends ShowablePresenter> getPresenterClass();
}
