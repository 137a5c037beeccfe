package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.ui.Label;

/**
 * Label of a domain tree node; the tree nodes name it as their component type.
 */
public class TreeLabel extends Label {

    private static final long serialVersionUID = 1L;

    public TreeLabel(String caption) {
        super(caption);
        addStyleName("tree-label");
    }
}
