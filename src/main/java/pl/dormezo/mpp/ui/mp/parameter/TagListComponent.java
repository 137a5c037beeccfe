/*
 * A vertical block that shows a parameter's tags as disabled buttons, or a "no tag" label when the
 * list is empty. When editable, it adds an edit button that opens the AddTagListComponent popup.
 * The popup receives this component, the tag layout and the shared selected list, and calls
 * createTags back to redraw the tags after changes. The selected list is shared with the caller,
 * so popup edits reach it directly.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.listing.AddTagListComponent;

public class TagListComponent extends VerticalLayout {

    private static final long serialVersionUID = 8388029075070131836L;

    // components
    private AbstractLayout tagsLayout;
    private boolean editable;
    private Button addCategoryButton;

    // logical model
    private List<TagDto> allCategories;
    private List<TagDto> selectedCategories;


    private Label caption;

    public TagListComponent(List<TagDto> allCategories, List<TagDto> categories, float width, boolean editable) {
        // Copied because the popup removes the selected entries from the list it receives and
        // keeps adding to and removing from it. The copy keeps the caller's full list intact.
        this.allCategories = new ArrayList<>(allCategories);
        // Stored by reference, not copied. The popup adds and removes tags on this same list, so
        // the caller's list reflects the edits.
        this.selectedCategories = categories;
        this.editable = editable;
        init(width);
    }

    @Override
    public void setCaption(String caption) {
        // Hides the inner caption label so the text does not appear twice once the layout's own
        // caption is set. This relies on init having already created the label.
        this.caption.setVisible(false);
        super.setCaption(caption);
    }

    private void init(float width) {

        setHeightUndefined();
        setWidth(width, Sizeable.Unit.PERCENTAGE);
        addStyleName("category-tag-component");
        addStyleName("wrapping");
        setMargin(false);
        setSpacing(false);
        caption = Labels.smallText(Messages.message("parametrization.parameters.properties.tags"));
        caption.addStyleName("tags");
        addComponent(caption);

        tagsLayout = createTagsLayout();
        addComponent(tagsLayout);
        createTags(selectedCategories, tagsLayout);
    }

    private CssLayout createTagsLayout() {

        CssLayout layout = new CssLayout();
        layout.addStyleName("tags");
        layout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        layout.setHeightUndefined();
        return layout;
    }

    public void createTags(List<TagDto> selectedCategories, AbstractLayout tagsLayout) {
        // Clears first so each redraw replaces the tags instead of appending to them. This
        // includes re-creating the edit button at the end.
        tagsLayout.removeAllComponents();
        if (!selectedCategories.isEmpty()) {
            for (TagDto category : selectedCategories) {
                Button tagButton = Buttons.styledButton(category.getName());
                // Disabled buttons serve only as non-clickable tag chips.
                tagButton.setEnabled(false);
                tagsLayout.addComponent(tagButton);
            }
        } else {
            Label emptyTags = new Label(Messages.message("parametrization.tags.noTag"));
            emptyTags.addStyleName("italic-font");
            tagsLayout.addComponent(emptyTags);
        }
        // The edit button is always added last, after either the tags or the empty label.
        if (editable) {
            addCategoryButton = createEditTagButton();
            tagsLayout.addComponent(addCategoryButton);
        }
    }

    private Button createEditTagButton() {
        return CommonButtons.createEditBtn(event -> {
            createEditTagWindow();
        });
    }

    private void createEditTagWindow() {
        // The popup opens itself in its constructor, so the instance is not kept. Passing
        // tagsLayout and this lets it redraw this component when it is accepted or closed.
        new AddTagListComponent(allCategories, selectedCategories, isEditable(), tagsLayout, this);
    }

    public boolean isEditable() {
        return editable;
    }
}
