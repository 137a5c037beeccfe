package pl.dormezo.mpp.ui.tree;

import java.util.List;

import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProvider;

/**
 * Loads the children of a tree node that pass the filter.
 */
public interface TreeNodeChildrenProvider extends NodeChildrenProvider {

    @Override
    List<TreeNode> getChildren(TreeNode parentNode, DomainFilter filter);
}
