/*
 * Confirmation dialog that asks how a changed default value of a domain type attribute should be
 * applied, offering radio options that depend on whether the attribute is new and whether it
 * already had a default. Callers go through openDialogBox, which builds and opens it. When the
 * handler runs it passes the attribute and the selected option to
 * DomainTypeAttributeComponent.save. Option captions are HTML with the new default, and for some
 * options the previous one, escaped and embedded.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.google.common.collect.ImmutableSet;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.ui.Messages;

class DefaultAttributeValueChangeDialogBox extends ConfirmDialogBox {

    private final DomainTypeAttributeComponent attributeComponent;
    /**
     * Options whose captions name both the new and the previous default, so
     * createItemCaptionGenerator passes them two values.
     */
    private static Set<DomainTypeAttributeActions> customDescriptionActions = ImmutableSet.of(DomainTypeAttributeActions.SET_ONLY_EQUAL_TO_OLD,
            DomainTypeAttributeActions.SET_EMPTY_OR_EQUAL_TO_OLD, DomainTypeAttributeActions.SET_NOT_EQUAL_TO_OLD);

    private DefaultAttributeValueChangeDialogBox(DomainTypeAttributeComponent attributeComponent, DomainTypeAttributeDto dto) {
        this.attributeComponent = attributeComponent;
        init(dto);
    }

    private void init(DomainTypeAttributeDto dto) {
        resize(1000, 300);
        setResizable(true);
        setCaption(Messages.message("domainDefinition.dta.attribute.default.title"));
        VerticalLayout layout = Layouts.fullSizeVerticalLayout();
        RadioButtonGroup<DomainTypeAttributeActions> action = createAction(dto);
        layout.addComponent(action);
        getLayout().addComponent(layout);
        // The option is read when the handler runs, not when the dialog is built, so the user's
        // last choice is what gets saved; the result argument is not used.
        setHandler(result -> attributeComponent.save(dto, action.getValue()));
    }

    private RadioButtonGroup<DomainTypeAttributeActions> createAction(DomainTypeAttributeDto data) {
        RadioButtonGroup<DomainTypeAttributeActions> actionsButtonGroup = new RadioButtonGroup<>(Messages.message(
                "domainDefinition.dta.attribute.default.info"));
        actionsButtonGroup.setStyleName("wrap-line");
        actionsButtonGroup.setItemCaptionGenerator(item -> createItemCaptionGenerator(
                data, item));
        // Captions are rendered as HTML, which is why normalize escapes the values put into them.
        actionsButtonGroup.setHtmlContentAllowed(true);
        actionsButtonGroup.setItems(getActions(data));
        // NO_CHANGES is always the first item from getActions, so this preselection always names
        // an available option.
        actionsButtonGroup.setSelectedItem(DomainTypeAttributeActions.NO_CHANGES);
        return actionsButtonGroup;
    }

    private List<DomainTypeAttributeActions> getActions(DomainTypeAttributeDto data) {
        // A new attribute gets NO_CHANGES and ADD_NEW_DEFAULT; an existing one with an empty
        // previous default gets three options; otherwise there are up to six, with
        // SET_ONLY_FOR_EMPTY added only when the new default is not empty.
        List<DomainTypeAttributeActions> items = new ArrayList<>();
        items.add(DomainTypeAttributeActions.NO_CHANGES);
        if (data.isNew()) {
            items.add(DomainTypeAttributeActions.ADD_NEW_DEFAULT);
        } else if (attributeComponent.getPreviousElementDefaultValue().isEmpty()) {
            items.add(DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY);
            items.add(DomainTypeAttributeActions.SET_TO_ALL);
        } else {
            if (!data.getDefaultValue().isEmpty()) {
                items.add(DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY);
            }
            items.add(DomainTypeAttributeActions.SET_ONLY_EQUAL_TO_OLD);
            items.add(DomainTypeAttributeActions.SET_EMPTY_OR_EQUAL_TO_OLD);
            items.add(DomainTypeAttributeActions.SET_TO_ALL);
            items.add(DomainTypeAttributeActions.SET_NOT_EQUAL_TO_OLD);
        }
        return items;
    }

    private String createItemCaptionGenerator(DomainTypeAttributeDto data, DomainTypeAttributeActions action) {
        if (DomainTypeAttributeActions.NO_CHANGES == action) {
            return action.getDescription();
        }
        // Anything else, including ADD_NEW_DEFAULT and SET_TO_ALL, falls through to a caption with
        // only the new default.
        if (customDescriptionActions.contains(action)) {
            return action.getDescription(normalize(data.getDefaultValue().getValue()),
                    normalize(attributeComponent.getPreviousElementDefaultValue().getValue()));
        }

        return action.getDescription(normalize(data.getDefaultValue().getValue()));
    }

    private String normalize(String value) {
        // A null value is shown as two quotes; other values are HTML-escaped so text such as a tag
        // appears literally instead of changing the caption's markup.
        return value == null ? "''" : StringEscapeUtils.escapeHtml4(value);
    }


    /**
     * The only way to build the dialog, since the constructor is private.
     */
    static void openDialogBox(DomainTypeAttributeComponent attributeComponent, DomainTypeAttributeDto dto) {
        DefaultAttributeValueChangeDialogBox dialogBox = new DefaultAttributeValueChangeDialogBox(attributeComponent, dto);
        dialogBox.open();
    }
}
