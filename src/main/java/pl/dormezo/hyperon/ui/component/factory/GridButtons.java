package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;

import java.util.Collections;
import java.util.List;
import java.util.function.ObjIntConsumer;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.Messages;

/**
 * Icon-only link buttons for grid rows, plus buttons that reorder the items of a ListDataProvider.
 */
public final class GridButtons {

    private GridButtons() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates one of {@link Icon} as button in a grid.
     */
    public static Button createButton(final Icon icon) {
        return Buttons.linkButton(icon);
    }

    public static Button createInfoButton() {
        return Buttons.linkButton(Icon.INFOTIP);
    }

    public static Button createRemoveButton() {
        return Buttons.removeInTableBtn();
    }

    public static Button createEditButton() {
        return Buttons.linkButton(Icon.EDIT);
    }

    public static Button createShowButton() {
        return Buttons.linkButton(Icon.EYE);
    }

    public static Button createShowOutlineButton() {
        return Buttons.linkButton(Icon.EYE_OUTLINE);
    }

    public static Button createSearchButton() {
        return Buttons.linkButton(Icon.SEARCH);
    }

    public static Button createAddButton() {
        return Buttons.linkButton(Icon.PLUS);
    }

    public static Button createClearButton() {
        return Buttons.linkButton(Icon.CLEAR);
    }

    public static Button createCancelButton() {
        return Buttons.linkButton(Icon.REFRESH);
    }

    public static Button createSaveButton() {
        return Buttons.linkButton(Icon.SAVE);
    }

    public static Button createYesButton() {
        return Buttons.linkButton(Icon.YES);
    }

    public static Button createWarningButton() {
        return Buttons.linkButton(Icon.WARNING);
    }

    public static Button createBlockButton() {
        return Buttons.linkButton(Icon.BLOCK);
    }

    public static Button createCopyButton() {
        return Buttons.linkButton(Icon.COPY);
    }

    public static Button createSettingsButton() {
        return Buttons.linkButton(Icon.SETTINGS);
    }

    public static Button createArrowDownButton() {
        return Buttons.linkButton(Icon.ARROW_DOWN);
    }

    /**
     * The button to move an element in table view one position down.
     *
     * @param element      element
     * @param dataProvider dataProvider of the grid
     * @param <T>          type of elements
     * @return button
     */
    public static <T> Button createMoveDownButton(final T element, final ListDataProvider<T> dataProvider) {
        return createMoveDownButton(element, dataProvider, null);
    }

    /**
     * The button to move an element in table view one position down.
     *
     * @param element      element
     * @param dataProvider dataProvider of the grid
     * @param extraAction  action run after moving, instead of refreshing the data provider
     * @param <T>          type of elements
     * @return button
     */
    public static <T> Button createMoveDownButton(final T element,
                                                  final ListDataProvider<T> dataProvider,
                                                  final ObjIntConsumer<T> extraAction) {
        final Button moveDownButton = Buttons.linkButton(ButtonStylesProvider.getIconStyle("arrow-light-down"));
        moveDownButton.setCaptionAsHtml(true);
        moveDownButton.setDescription(Messages.message("parametrization.parameters.levels.moveLevelDown"));

        // Precondition: the provider's items must be a List, or the cast fails. The swap below
        // reorders that list in place, and that is why refreshAll is enough to show the new order.
        final List<T> elements = (List<T>) dataProvider.getItems();
        moveDownButton.addClickListener(event -> {
            // The index is looked up at click time because earlier moves change positions. indexOf
            // uses equals, so the first equal element is the one that moves. The element must
            // still be in the list, or the swap gets index -1 and throws.
            int currentIndex = elements.indexOf(element);
            int newPosition = currentIndex + 1;
            // Collections.swap throws IndexOutOfBoundsException when newPosition equals size. This
            // is why the button is disabled for the last element.
            Collections.swap(elements, currentIndex, newPosition);
            if (extraAction != null) {
                // extraAction replaces refreshAll. It receives the element and its new index, so
                // it is responsible for refreshing the view.
                extraAction.accept(element, newPosition);
            } else {
                dataProvider.refreshAll();
            }
        });

        // The enabled state is decided once, at creation. For [a, b, c], only the button for c is
        // disabled.
        if (isItLastElementOnList(element, elements)) {
            moveDownButton.setEnabled(false);
        }
        return moveDownButton;
    }

    private static <T> boolean isItLastElementOnList(final T element, final List<T> elements) {
        // For [a, b, c], c has lastIndexOf 2 and size - 1 is 2, so the result is true. For an
        // empty list both sides are -1, so the result is also true.
        return elements.lastIndexOf(element) == elements.size() - 1;
    }

    /**
     * The button to move an element in table view one position up.
     *
     * @param element      element
     * @param dataProvider dataProvider of the grid
     * @param <T>          type of elements
     * @return button
     */
    public static <T> Button createMoveUpButton(final T element,
                                                final ListDataProvider<T> dataProvider) {
        return createMoveUpButton(element, dataProvider, null);
    }

    /**
     * The button to move an element in table view one position up.
     *
     * @param element      element
     * @param dataProvider dataProvider of the grid
     * @param extraAction  action run after moving, instead of refreshing the data provider
     * @param <T>          type of elements
     * @return button
     */
    public static <T> Button createMoveUpButton(final T element,
                                                final ListDataProvider<T> dataProvider,
                                                final ObjIntConsumer<T> extraAction) {
        // Mirror of createMoveDownButton. newPosition is currentIndex - 1, so a swap at index 0
        // would throw.
        final Button moveUpButton = Buttons.linkButton(ButtonStylesProvider.getIconStyle("arrow-light-up"));
        moveUpButton.setCaptionAsHtml(true);
        moveUpButton.setDescription(Messages.message("parametrization.parameters.levels.moveLevelUp"));

        final List<T> elements = (List<T>) dataProvider.getItems();
        moveUpButton.addClickListener(event -> {
            int currentIndex = elements.indexOf(element);
            int newPosition = currentIndex - 1;
            Collections.swap(elements, currentIndex, newPosition);
            if (extraAction != null) {
                extraAction.accept(element, newPosition);
            } else {
                dataProvider.refreshAll();
            }
        });

        if (isItFirstElementOnList(element, elements)) {
            moveUpButton.setEnabled(false);
        }
        return moveUpButton;
    }

    private static <T> boolean isItFirstElementOnList(final T element, final List<T> elements) {
        // Only index 0 counts as first. An element missing from the list returns -1 and leaves the
        // button enabled.
        return elements.indexOf(element) == 0;
    }
}
