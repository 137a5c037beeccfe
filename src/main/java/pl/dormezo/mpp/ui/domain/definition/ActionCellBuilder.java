package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.ui.HorizontalLayout;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import pl.dormezo.mpp.ui.domain.ExtraActionUtils;

/** Creates standard action cell. */
@RequiredArgsConstructor
public class ActionCellBuilder<T> {
    protected final ActionProvider<T> actionProvider;

    /**
     * Logic differs, dependent on edit mode and row in edit mode. <br> In read mode shows cell with edit and
     * remove buttons. <br> In edit mode for edited row shows cell with save and cancel buttons. <br> In edit mode for not edited
     * row returns no cell.
     */
    public HorizontalLayout createStandardActionCell(T dto) {
        // Read mode is checked first, so isCurrentlyEdited is consulted only in edit mode.
        if (actionProvider.isReadMode()) {
            return createReadModeExtraButtons(dto);
        }

        if (actionProvider.isCurrentlyEdited(dto)) {
            return createEditModeExtraButtons(dto);
        }

        // Returning null means no action cell, so while one row is being edited the other rows
        // show no buttons.
        return null;
    }

    protected HorizontalLayout createReadModeExtraButtons(T dto) {
        return ExtraActionUtils.addReadModeExtraButtons(dto, actionProvider.editAction(), actionProvider.removeAction());
    }

    protected HorizontalLayout createEditModeExtraButtons(T dto) {
        return ExtraActionUtils.addEditModeExtraButtons(dto, actionProvider.saveAction(), actionProvider.cancelAction());
    }

    public interface ActionProvider<T> {
        Consumer<T> editAction();

        Consumer<T> removeAction();

        Consumer<T> saveAction();

        Consumer<T> cancelAction();

        boolean isReadMode();

        boolean isCurrentlyEdited(T element);
    }
}
