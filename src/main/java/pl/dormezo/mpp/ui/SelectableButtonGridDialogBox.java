package pl.dormezo.mpp.ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import java.util.Collections;
import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.hyperon.ui.component.v8.AbstractDialogBox;

/**
 * Dialog offering its items as a grid of buttons, one per item. The body is built in the
 * constructor, so subclasses must not rely on their own fields in getSelectableList or
 * createButton.
 */
public abstract class SelectableButtonGridDialogBox<T> extends AbstractDialogBox {

    private static final long serialVersionUID = 1L;

    private GridLayout layout;

    protected abstract int getRows();

    protected abstract int getColumns();

    protected abstract List<T> getSelectableList();

    protected abstract Button createButton(T item);

    protected abstract void addClickEvent(Button button, T item);

    @Override
    protected Component initBodyComponent() {
        layout = new GridLayout(getColumns(), getRows());
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setSpacing(true);
        getSelectableList().forEach(item -> layout.addComponent(createButton(item)));
        return Panels.nestedPanel(layout);
    }

    @Override
    protected List<Button> getButtons() {
        return Collections.singletonList(PopupButtons.createCloseButton(event -> close()));
    }

    protected GridLayout getLayout() {
        return layout;
    }
}
