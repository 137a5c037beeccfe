/*
 * Shows the current tags as disabled styled buttons under a small tags caption, or an italic "no
 * tag" label when none are selected, plus an edit button when editable. The edit button opens an
 * AddTagListComponent popup that receives this component's own lists and tag layout. The popup
 * changes the lists in place and calls createTags back to redraw.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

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

/**
 * Component responsible for managing tag list, it has it own buttons to add new one or remove one but
 * 'storm' of action is done by {@link AddTagListComponent}.
 */
public class TagListComponent extends VerticalLayout {

    private static final long serialVersionUID = 8388029075070131836L;

    private AbstractLayout tagsLayout;
    private boolean editable;
    private List<TagDto> allCategories;
    private List<TagDto> selectedCategories;
    private Label caption;

    public TagListComponent(List<TagDto> allCategories, List<TagDto> categories, float width, boolean editable) {
        // The copy becomes the popup's available-tags list and is trimmed and refilled there,
        // leaving the caller's list untouched. The selected tags are kept by reference, so the
        // caller's list does change.
        this.allCategories = new ArrayList<>(allCategories);
        this.selectedCategories = categories;
        this.editable = editable;
        init(width);
    }

    @Override
    public void setCaption(String caption) {
        // Hides the built-in caption label so it is not shown alongside the layout caption set
        // here.
        this.caption.setVisible(false);
        super.setCaption(caption);
    }

    private void init(float width) {
        setHeightUndefined();
        setWidth(width, Unit.PERCENTAGE);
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
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setHeightUndefined();
        return layout;
    }

    /**
     * Clears the layout first, so repeated calls (on both accept and close of the popup) rebuild
     * it instead of appending. The edit button is re-added last each time, so it stays after the
     * tags.
     */
    void createTags(List<TagDto> selectedCategories, AbstractLayout tagsLayout) {
        tagsLayout.removeAllComponents();
        if (!selectedCategories.isEmpty()) {
            for (TagDto category : selectedCategories) {
                Button tagButton = Buttons.styledButton(category.getName());
                tagButton.setEnabled(false);
                tagsLayout.addComponent(tagButton);
            }
        } else {
            Label emptyTags = new Label(Messages.message("parametrization.tags.noTag"));
            emptyTags.addStyleName("italic-font");
            tagsLayout.addComponent(emptyTags);
        }
        if (editable) {
            Button addCategoryButton = createEditTagButton();
            tagsLayout.addComponent(addCategoryButton);
        }
    }

    private Button createEditTagButton() {
        return CommonButtons.createEditBtn(event -> createEditTagWindow());
    }

    private void createEditTagWindow() {
        // A new popup object is created on each click, and its constructor opens the window, so
        // nothing needs to be kept here.
        new AddTagListComponent(allCategories, selectedCategories, isEditable(), tagsLayout, this);
    }

    public boolean isEditable() {
        return editable;
    }

}
