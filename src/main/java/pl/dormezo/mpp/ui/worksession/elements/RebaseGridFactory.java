/*
 * Merges both lists of a RebaseStatus into one item list and shows it in a grid that fills its
 * container. The grid has seven columns: code, type, operation, operation date, last operation
 * user, last operation date and reason. Both date columns use DatePresentationProvider, and
 * captions are upper-cased localized messages.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.ui.Grid;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;

/**
 * Grid of the session elements found outdated by a rebase check: rebasable ones first, then those
 * that cannot be rebased, with the reason.
 */
final class RebaseGridFactory {

    private RebaseGridFactory() {
    }

    static Grid<WorkSessionRebaseElement> createTableWithRebasedElements(RebaseStatus status) {
        // Copying into a new ArrayList leaves the status's own list untouched by the addAll below
        // and fixes the row order. For example, two rebasable elements and one impossible element
        // give rows one and two rebasable and row three impossible.
        List<WorkSessionRebaseElement> elements = new ArrayList<>(status.getElementsToRebase());
        elements.addAll(status.getImpossibleElements());
        Grid<WorkSessionRebaseElement> grid = new Grid<>();
        grid.setSizeFull();
        grid.setItems(elements);
        grid.addColumn(WorkSessionRebaseElement::getCode)
                .setCaption(caption("workSession.properties.elementCode"));
        grid.addColumn(WorkSessionRebaseElement::getElementType)
                .setCaption(caption("workSession.properties.elementType"));
        grid.addColumn(WorkSessionRebaseElement::getOperation)
                .setCaption(caption("workSession.properties.operationType"));
        grid.addColumn(WorkSessionRebaseElement::getOperationDate,
                new DatePresentationProvider())
                .setCaption(caption("workSession.properties.modificationDate"));
        grid.addColumn(WorkSessionRebaseElement::getLastOperationUser)
                .setCaption(caption("workSession.rebase.lastOperationUser"));
        grid.addColumn(WorkSessionRebaseElement::getLastOperationDate,
                new DatePresentationProvider())
                .setCaption(caption("workSession.rebase.lastOperationDate"));
        // Rows from both lists share this column.
        grid.addColumn(WorkSessionRebaseElement::getReasonWhyNotPossible)
                .setCaption(caption("workSession.rebase.reason"));
        return grid;
    }

    private static String caption(String key) {
        return Messages.message(key).toUpperCase();
    }
}
