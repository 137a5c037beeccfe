/*
 * Shows the codes read from a file in two read-only lists: those found in the listing and those
 * not found. Accepting passes only the found codes to the listing's select method.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;

import java.util.List;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Shows which codes read from a file were found in the listing and which were not; accepting
 * selects the found ones.
 */
public class FromFileSelectorWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = 1L;

    public FromFileSelectorWindow(ParametrizationSelectable selectable, List<String> found, List<String> notFound) {
        // The handler gets true on accept. The not-found codes are only displayed and are never
        // selected.
        setHandler(result -> {
            if (result) {
                selectable.select(found);
            }
        });
        setCaption(Messages.message("parametrization.common.filters.selectFromFile.title"));
        getLayout().addComponent(new Label(Messages.message("parametrization.common.filters.selectFromFile.found", found.size())));
        getLayout().addComponent(codesArea(found));
        getLayout().addComponent(new Label(Messages.message("parametrization.common.filters.selectFromFile.notFound", notFound.size())));
        getLayout().addComponent(codesArea(notFound));
        // With no found codes, accept is disabled, so select is never called with an empty list.
        buttonAccept.setEnabled(!found.isEmpty());
    }

    private static TextArea codesArea(List<String> codes) {
        TextArea area = new TextArea();
        area.setWidth(100, Unit.PERCENTAGE);
        // One code per line. For example, ["A1", "B2"] becomes "A1\nB2", and an empty list leaves
        // the area blank.
        area.setValue(String.join("\n", codes));
        area.setReadOnly(true);
        return area;
    }
}
