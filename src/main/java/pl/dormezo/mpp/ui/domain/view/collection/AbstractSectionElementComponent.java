/*
 * Base for the collection view's section components. It keeps the action provider and parent tree
 * node given at construction and makes the AccordionSection, which subclasses build in
 * initSection, the composition root. Both stored references are transient and are not serialized.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AbstractFilterGridListView;
import pl.dormezo.mpp.util.ui.AccordionSection;

public abstract class AbstractSectionElementComponent<T> extends AbstractFilterGridListView<T> {

    private static final long serialVersionUID = 8465533632829981074L;

    protected final transient DomainCollectionActionProvider presenter;
    protected final transient TreeNode parent;

    protected AccordionSection section;

    protected abstract void initSection();


    @Override
    protected void setRoot() {
        setCompositionRoot(this.section);
    }

    public AbstractSectionElementComponent(final DomainCollectionActionProvider presenter, final TreeNode parent) {
        super();
        this.presenter = presenter;
        this.parent = parent;
    }

}
