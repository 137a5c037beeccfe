/*
 * Supplies the per-row action cell for the domain attribute tree grid. Null rows and group rows
 * get no cell. A row in edit mode gets an optional default-value button and, unless the whole grid
 * is being edited at once, save and cancel buttons. Any other row gets an edit button plus a
 * copy-to-clipboard button when it has a value. Every button calls back into the grid, which holds
 * the edit state, and the grid recalculates its column widths after each cell is built.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.data.ValueProvider;
import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.ClipboardUtils;

class ExtraActionsColumnGenerator
        implements ValueProvider<DomainElementAttributeTreeGrid.AttributeDto, Component> {

    private static final long serialVersionUID = 868364204558094435L;

    /**
     * The grid supplies the edit state and receives every button action.
     */
    private DomainElementAttributeTreeGrid grid;

    ExtraActionsColumnGenerator(DomainElementAttributeTreeGrid grid) {
        this.grid = grid;
    }

    @Override
    public Component apply(DomainElementAttributeTreeGrid.AttributeDto attributeDto) {
        if (attributeDto == null || attributeDto.isGroupDto()) {
            return null;
        }

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(false);

        // Rendering a row in edit mode disables the grid's copy buttons. Save and cancel turn them
        // back on.
        if (grid.isInEditMode(attributeDto.getId())) {
            grid.changeCopyButtonsStatus(false);

            if (hasDefaultValue(attributeDto)) {
                buttonsLayout.addComponent(createDefaultButton(attributeDto));
            }
            // When all elements are edited together, the rows get no individual save or cancel
            // buttons.
            if (!grid.isAllElementsEditionMode()) {
                // Inserting at index 0 puts save before the default button, giving the order save,
                // default, cancel.
                buttonsLayout.addComponent(createSaveButton(attributeDto), 0);
                buttonsLayout.addComponent(createCancelButton(attributeDto));
            }
        } else {
            buttonsLayout.addComponent(createEditButton(attributeDto));
            if (hasValue(attributeDto)) {
                addClipboardButton(buttonsLayout, attributeDto.getValue());
            }
        }

        grid.getGridComponent().recalculateColumnWidths();
        return buttonsLayout;
    }

    private Button createSaveButton(DomainElementAttributeTreeGrid.AttributeDto attributeDto) {
        Button saveButton = GridButtons.createYesButton();
        saveButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        saveButton.setDescription(Messages.message("common.save"));
        saveButton.addClickListener(event -> saveAttribute(attributeDto));
        saveButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return saveButton;
    }

    /**
     * Saving comes first, then the row leaves edit mode and the copy buttons are re-enabled.
     */
    private void saveAttribute(DomainElementAttributeTreeGrid.AttributeDto attributeDto) {
        grid.saveAttributes();
        grid.changeAttributeEditionStatus(attributeDto, false);
        grid.changeCopyButtonsStatus(true);
    }

    private Button createCancelButton(DomainElementAttributeTreeGrid.AttributeDto attributeDto) {
        Button cancelButton = GridButtons.createCancelButton();
        cancelButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        cancelButton.setDescription(Messages.message("common.cancel"));
        cancelButton.addClickListener(event -> cancelEdition(attributeDto));
        return cancelButton;
    }

    /**
     * Leaves edit mode without calling `saveAttributes`.
     */
    private void cancelEdition(DomainElementAttributeTreeGrid.AttributeDto attributeDto) {
        grid.changeAttributeEditionStatus(attributeDto, false);
        grid.changeCopyButtonsStatus(true);
    }

    private Button createEditButton(DomainElementAttributeTreeGrid.AttributeDto attributeDto) {
        Button editButton = GridButtons.createEditButton();
        editButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Only users with the modification right can start editing a row.
        editButton.addClickListener(event -> grid.changeAttributeEditionStatus(attributeDto, true));
        editButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return editButton;
    }

    private boolean hasDefaultValue(DomainElementAttributeTreeGrid.AttributeDto attribute) {
        return attribute.getDefaultValue() != null;
    }

    /**
     * Shown only when the attribute has a non-null default value. Clicking it asks the grid to
     * apply that default.
     */
    private Button createDefaultButton(DomainElementAttributeTreeGrid.AttributeDto attribute) {
        Button defaultButton = GridButtons.createSettingsButton();
        defaultButton.setDescription(Messages.message("common.default.button.description"));
        defaultButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        defaultButton.addClickListener(
                clickEvent -> grid.setDefaultValue(attribute));
        return defaultButton;
    }

    private boolean hasValue(DomainElementAttributeTreeGrid.AttributeDto attribute) {
        return attribute.getValue() != null;
    }

    /**
     * The text copied is the value with its prefix removed. The button is centred in the cell and
     * enabled only with the modification right.
     */
    private void addClipboardButton(HorizontalLayout columnLayout, String value) {
        ClipboardButton clipboardButton = ClipboardUtils
                .addCopyToClipboardButton(columnLayout, trimValuePrefix(value), true);
        clipboardButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
        clipboardButton.addStyleName("clipboard-grid");
        clipboardButton.setDescription(Messages.message("common.clipboard.button.description",
                Messages.message("common.clipboard.domain.description")));
        clipboardButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());

        columnLayout.setComponentAlignment(clipboardButton, Alignment.MIDDLE_CENTER);
    }

    /**
     * Strips a leading "$p" or "$f" and trims what follows, e.g. "$p rate" becomes "rate". Any
     * other value is returned unchanged. Callers pass only non-null values, because `hasValue` is
     * checked first.
     */
    private String trimValuePrefix(String value) {
        if (value.startsWith("$p")) {
            return value.substring("$p".length()).trim();
        } else if (value.startsWith("$f")) {
            return value.substring("$f".length()).trim();
        }
        return value;
    }
}
