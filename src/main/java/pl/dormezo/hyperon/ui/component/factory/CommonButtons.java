/*
 * Builds frequently used buttons (add, edit, close, export, import, more, delete) on top of
 * Buttons, filling captions and tooltips from Messages keys and attaching the given click
 * listener. Methods delegate to a Buttons factory and then adjust styles or the description, so
 * style changes made in Buttons carry over to these buttons.
 */
package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.ui.Button;

import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.Messages;

public final class CommonButtons {

    private CommonButtons() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates add button with the default caption.
     */
    public static Button createAddButton(final Button.ClickListener listener) {
        // Uses the localized common.add text and defers to the two-argument overload.
        return createAddButton(Messages.message("common.add"), listener);
    }

    /**
     * Creates add button with the given caption.
     */
    public static Button createAddButton(final String message, final Button.ClickListener listener) {
        final Button addBtn = Buttons.styledButton(Icon.PLUS, message);
        addBtn.addStyleName("complex-right");
        addBtn.addClickListener(listener);
        return addBtn;
    }

    public static Button createEditBtn(final Button.ClickListener listener) {
        final Button edit = Buttons.basicButton(ButtonStylesProvider.getIconStyle(Icon.EDIT));
        edit.setCaptionAsHtml(true);
        edit.addClickListener(listener);
        // setStyleName replaces the mpp-button style set by basicButton, leaving
        // hyperon-button-edit as the only style; the icon caption was already switched to HTML
        // above.
        edit.setStyleName("hyperon-button-edit");
        return edit;
    }

    public static Button closeButton(final Button.ClickListener listener) {
        // Plain-text localized close caption with the hyperon-button style from
        // styledButton(String).
        final Button cancel = Buttons.styledButton(Messages.message("common.close"));
        cancel.addClickListener(listener);

        return cancel;
    }

    public static Button createExportBtn(final Button.ClickListener listener) {
        final Button button = Buttons.linkButton(Messages.message("common.export"));
        // The description becomes the tooltip; the link caption stays plain text.
        button.setDescription(Messages.message("common.export.toXls.desc"));
        button.addClickListener(listener);
        return button;
    }

    public static Button createImportBtn(final Button.ClickListener listener) {
        final Button importBtn = Buttons.basicButton(Messages.message("common.import"));
        // The tooltip repeats the localized caption text.
        importBtn.setDescription(importBtn.getCaption());
        importBtn.addClickListener(listener);
        return importBtn;
    }

    public static PopupButton additionalPanelBtn() {
        // Plain-text common.more caption, mpp-button style and an empty vertical layout as popup
        // content.
        return Buttons.additionalPanelBtn(Messages.message("common.more"));
    }

    public static Button createDeleteButton(final Button.ClickListener listener) {
        // The Icon overload of linkButton already enables HTML captions, so only the remove-active
        // style and the listener are added.
        final Button button = Buttons.linkButton(Icon.DELETE);
        button.addStyleName("remove-active");
        button.addClickListener(listener);
        return button;
    }
}
