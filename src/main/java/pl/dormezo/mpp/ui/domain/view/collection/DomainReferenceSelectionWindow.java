/*
 * Multi-select dialog for choosing reference elements. Accept closes only when no selected code
 * already exists among the target's children and no two selected elements share a code. Otherwise
 * both kinds of conflict are shown together in an HTML label and the dialog stays open.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;

public class DomainReferenceSelectionWindow extends AbstractDomainSelectionWindow {

    private static final long serialVersionUID = -4621758547370883260L;
    private Set<String> codesOfChildren;
    /**
     * Kept to map selected ids back to their codes and paths during validation.
     */
    private transient Set<DomainReferenceDto> elements;
    private Label errorMessage;

    DomainReferenceSelectionWindow(String title, Set<DomainReferenceDto> elements, Set<String> codesOfChildren) {
        super(title, elements);
        // Multi-selection is switched on after the superclass has built the grid.
        grid.getGridComponent().setSelectionMode(Grid.SelectionMode.MULTI);
        this.codesOfChildren = codesOfChildren;
        this.elements = elements;
    }

    @Override
    protected void initDialogBody(Collection<DomainReferenceDto> elements) {
        super.initDialogBody(elements);
        errorMessage = new Label("", ContentMode.HTML);
        layout.addComponent(errorMessage);
        layout.setExpandRatio(grid.getGridComponent(), 1);
    }

    public List<Integer> getSelected() {
        return grid.getGridComponent().getSelectedItems().stream().map(
                AbstractCommonDto::getId).collect(Collectors.toList());
    }

    @Override
    public void accept() {
        List<String> errorCodes = new ArrayList<>();
        List<Integer> selectedIds = getSelected();
        // A selected element whose code is already a child code is reported as "code - path", e.g.
        // "A - /x[1]/".
        for (DomainReferenceDto element : elements) {
            if (selectedIds.contains(element.getId()) && codesOfChildren.contains(element.getCode())) {
                addError(errorCodes, element);
            }
        }
        List<String> selfDuplicated = new ArrayList<>();
        Set<String> selectedCodes = new HashSet<>();
        // A code is recorded as a duplicate on each later selected occurrence, so codes B, B, B
        // add [B, B]. Which element counts as first follows the set's iteration order.
        for (DomainReferenceDto element : elements) {
            if (selectedIds.contains(element.getId()) && selectedCodes.contains(element.getCode())) {
                selfDuplicated.add(element.getCode());
            }
            if (selectedIds.contains(element.getId())) {
                selectedCodes.add(element.getCode());
            }
        }

        if (errorCodes.isEmpty() && selfDuplicated.isEmpty()) {
            super.accept();
        } else {
            StringBuilder message = new StringBuilder();
            addMessage(message, "domain.view.collection.reference.treeDuplication", errorCodes);
            addMessage(message, "domain.view.collection.reference.selectionDuplication", selfDuplicated);
            errorMessage.setValue(message.toString());
        }
    }

    private void addMessage(StringBuilder message, String key, List<String> errorCodes) {
        // An empty list adds nothing; a "<br>" separates the two messages only when both are
        // present.
        if (errorCodes.isEmpty()) return;
        if (message.length() > 0) {
            message.append("<br>");
        }
        // Codes are joined with ";" and HTML-escaped because the label renders HTML.
        message.append(Messages.message(key, StringEscapeUtils.escapeHtml4(StringUtils.join(errorCodes, ";"))));
    }

    private void addError(List<String> errorCodes, DomainReferenceDto element) {
        errorCodes.add(String.format("%s - %s", element.getCode(), element.getPath()));
    }
}
