/*
 * Builds the small button rows shown next to an entity: edit and remove while reading, save and
 * cancel while editing. Each button comes from the shared grid button factory and, when clicked,
 * hands the entity it was built for to the caller's action, so all behaviour lives in the
 * consumers passed in.
 */
package pl.dormezo.mpp.ui.domain;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

import java.util.function.Consumer;

import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;

/**
 * Extra actions (edit, save, cancel etc.) class for entity.
 */
public class ExtraActionUtils {

    private ExtraActionUtils() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("util class");
    }

    public static <T> HorizontalLayout addReadModeExtraButtons(T dto,
                                                               Consumer<T> editAction,
                                                               Consumer<T> removeAction) {
        // Buttons are added in order, so edit sits to the left of remove.
        HorizontalLayout layout = Layouts.fullSizeHorizontalLayout();

        Button editButton = createEditButton(dto, editAction);
        layout.addComponent(editButton);

        Button removeButton = createRemoveButton(dto, removeAction);
        layout.addComponent(removeButton);

        return layout;
    }

    public static <T> Button createEditButton(T dto,
                                              Consumer<T> editAction) {
        Button editButton = GridButtons.createEditButton();
        // The dto is captured when the button is made, so a click always passes that instance.
        editButton.addClickListener(ev -> {
            editAction.accept(dto);
        });
        return editButton;
    }

    public static <T> Button createRemoveButton(T dto,
                                                Consumer<T> removeAction) {
        Button removeButton = GridButtons.createRemoveButton();
        removeButton.addClickListener(ev -> {
            // Nothing is removed here; each click simply calls the consumer again, so repeated
            // clicks run the action repeatedly.
            removeAction.accept(dto);
        });
        return removeButton;
    }

    public static <T> HorizontalLayout addEditModeExtraButtons(T dto,
                                                               Consumer<T> saveAction,
                                                               Consumer<T> cancelAction) {
        HorizontalLayout layout = Layouts.fullSizeHorizontalLayout();

        // Save is added before cancel, which gives their left-to-right order.
        Button saveButton = createSaveButton(dto, saveAction);
        layout.addComponent(saveButton);

        Button cancelButton = createCancelButton(dto, cancelAction);
        layout.addComponent(cancelButton);

        return layout;
    }

    public static <T> Button createCancelButton(T dto,
                                                Consumer<T> cancelAction) {
        Button cancelButton = GridButtons.createCancelButton();
        cancelButton.addClickListener(ev -> {
            // The cancel action gets the same dto, so any undo of the edit is left to the
            // consumer.
            cancelAction.accept(dto);
        });
        return cancelButton;
    }

    public static <T> Button createSaveButton(T dto,
                                              Consumer<T> saveAction) {
        Button saveButton = GridButtons.createSaveButton();
        saveButton.addClickListener(ev -> {
            // Save is only a callback, and any validation or persistence happens inside the
            // consumer.
            saveAction.accept(dto);
        });
        return saveButton;
    }
}
