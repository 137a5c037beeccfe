/*
 * A modal popup for choosing a parameter's tags. It lists the currently selected tags, each with a
 * remove button, and, when editable, has a combo box of the remaining tags with an Add button.
 * Adding and removing move a TagDto between the available and selected lists and update the window
 * to match. Both lists are the callers' own objects. Accepting, pressing Escape or closing the
 * window calls back into TagListComponent.createTags, which redraws the parameter view from the
 * updated selected list.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.List;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.TagListComponent;

public class AddTagListComponent  {

    private boolean editable;
    private List<TagDto> availableCategories;
    private List<TagDto> selectedCategories;
    private CssLayout selectedCategoriesDiv;
    private ComboBox<TagDto> categoryComboBox;
    private AbstractLayout tagsLayout;
    private TagListComponent tagListComponent;

    public AddTagListComponent(List<TagDto> allCategories, List<TagDto> selectedCategories, boolean editable,
                               AbstractLayout tagsLayout, TagListComponent tagListComponent) {
        // availableCategories is the passed list itself, with selected entries removed. Adds and
        // removes here change that list. Matching relies on TagDto equality.
        this.availableCategories = getAvailableTags(allCategories, selectedCategories);
        // Kept by reference, so addNewTag and removeTag change the owner's list directly.
        this.selectedCategories = selectedCategories;
        this.editable = editable;
        this.tagsLayout = tagsLayout;
        this.tagListComponent = tagListComponent;

        // The window is shown as soon as the object is built. Nothing else has to be called to
        // display it.
        UI.getCurrent().addWindow(createAddTagPopup());
    }

    private HorizontalLayout buildTagElement(TagDto category) {
        HorizontalLayout categoryElement = new HorizontalLayout();
        categoryElement.setSpacing(false);
        categoryElement.setStyleName("category-element");
        // The tag is stored as component data so removeTag can find it from the row alone.
        categoryElement.setData(category);
        Label categoryLabel = new Label(category.getName());
        Button removeBtn = createRemoveButton(categoryElement);
        categoryElement.addComponents(categoryLabel, removeBtn);
        categoryElement.setComponentAlignment(categoryLabel, Alignment.MIDDLE_CENTER);
        // In read-only mode the row is shown without its remove button.
        if (!isEditable()) {
            removeBtn.setVisible(false);
        }

        return categoryElement;
    }



    private Window createAddTagPopup() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        Window categoryWindow = createWindow(mainLayout);

        selectedCategoriesDiv = selectedTagsComponent();
        categoryComboBox = addTagComponent(mainLayout);
        mainLayout.addComponent(selectedCategoriesDiv);
        Button accept = CommonButtons.closeButton(event -> {
            // Closing the window also fires the close listener added in createWindow, so the view
            // is redrawn twice. Because createTags clears the layout first, both redraws give the
            // same result.
            refreshTagsInParameterView();
            categoryWindow.close();
        });
        accept.addStyleName("select-action-popup");
        accept.setCaption(Messages.message("common.accept"));
        mainLayout.addComponent(accept);
        mainLayout.setComponentAlignment(accept, Alignment.BOTTOM_RIGHT);
        return categoryWindow;
    }

    private void refreshTagsInParameterView() {
        // Nothing can change in read-only mode, so no redraw is needed there.
        if (editable) {
            tagListComponent.createTags(selectedCategories, tagsLayout);
        }
    }

    private CssLayout selectedTagsComponent() {
        CssLayout createSelectedCategoriesDiv = new CssLayout();
        createSelectedCategoriesDiv.setSizeFull();
        for (TagDto category : selectedCategories) {
            HorizontalLayout categoryElement = buildTagElement(category);
            createSelectedCategoriesDiv.addComponent(categoryElement);
        }
        // The "no tag" placeholder appears only in read-only mode. In editable mode the combo box
        // fills that role.
        if (!editable && selectedCategories.isEmpty()) {
            createSelectedCategoriesDiv.addComponent(new Label(Messages.message("parametrization.tags.noTag")));
        }
        return createSelectedCategoriesDiv;

    }

    private ComboBox<TagDto> addTagComponent(VerticalLayout mainLayout) {
        // Returns null when not editable. In that mode no Add button exists and the remove buttons
        // are hidden, so addNewTag and removeTag, which use the combo box, are not reachable from
        // the window.
        if (editable) {
            HorizontalLayout categorySelectDiv = new HorizontalLayout();
            categorySelectDiv.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            // The combo box is backed directly by the availableCategories list. Later changes to
            // that list show up only after refreshAll on its data provider.
            ComboBox<TagDto> createCategoryComboBox = new ComboBox<>(Messages.message("parametrization.tags.addTag"), availableCategories);
            createCategoryComboBox.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            createCategoryComboBox.setItemCaptionGenerator(tag -> tag.getName());
            String styledLabel = ButtonStylesProvider.getIconStyle(Icon.PLUS, Messages.message("common.add"));
            Button addButton = Buttons.basicButton(styledLabel);
            addButton.setCaptionAsHtml(true);
            addButton.addStyleName("complex-right");
            addButton.setWidth(100, Sizeable.Unit.PIXELS);
            categorySelectDiv.addComponents(createCategoryComboBox, addButton);
            categorySelectDiv.setExpandRatio(createCategoryComboBox, 1.0f);
            categorySelectDiv.setComponentAlignment(addButton, Alignment.BOTTOM_RIGHT);

            mainLayout.addComponent(categorySelectDiv);
            addButton.addClickListener(event -> addNewTag());
            return createCategoryComboBox;
        } else {
            return null;
        }

    }

    private List<TagDto> getAvailableTags(List<TagDto> allCategories, List<TagDto> selectedCategories) {
        // removeAll changes the argument in place and matches by equals. For example, all [A, B,
        // C] with selected [B] leaves [A, C] and returns that same list.
        allCategories.removeAll(selectedCategories);
        return allCategories;
    }

    private void addNewTag() {

        TagDto selectedCategory = categoryComboBox.getValue();
        // Pressing Add with nothing chosen is ignored.
        if (selectedCategory == null) {

            return;
        }
        availableCategories.remove(selectedCategory);
        categoryComboBox.getDataProvider().refreshAll();
        // Clearing the selection means the tag just moved can't be added a second time by pressing
        // Add again.
        categoryComboBox.setSelectedItem(null);
        HorizontalLayout categoryElement = buildTagElement(selectedCategory);

        selectedCategoriesDiv.addComponent(categoryElement);

        // Only the shared list is updated here. The parameter view itself is redrawn when the
        // window is accepted or closed.
        selectedCategories.add(selectedCategory);

    }

    private Window createWindow(VerticalLayout mainLayout) {
        String title = Messages.message("parametrization.tags");
        Window categoryWindow = new Window(title, mainLayout);
        categoryWindow.setStyleName("categories-popup");
        categoryWindow.setModal(true);
        categoryWindow.setClosable(true);
        categoryWindow.addCloseShortcut(ShortcutAction.KeyCode.ESCAPE);
        // Makes Escape and the window's close button push the changes back as well, not just the
        // accept button.
        categoryWindow.addCloseListener(event -> refreshTagsInParameterView());
        categoryWindow.setResizable(false);
        categoryWindow.setWidth(600, Sizeable.Unit.PIXELS);
        categoryWindow.setHeight(245, Sizeable.Unit.PIXELS);
        return categoryWindow;
    }

    private Button createRemoveButton(HorizontalLayout parent) {
        Button removeBtn = Buttons.removeInTableBtn();
        removeBtn.setCaptionAsHtml(true);
        removeBtn.addClickListener(event -> removeTag(parent));
        return removeBtn;
    }

    private void removeTag(HorizontalLayout parent) {
        selectedCategoriesDiv.removeComponent(parent);
        selectedCategories.remove(parent.getData());
        // The tag goes back to the end of the available list, so the combo box order can differ
        // from the original.
        availableCategories.add((TagDto) parent.getData());
        categoryComboBox.getDataProvider().refreshAll();
        categoryComboBox.setSelectedItem(null);
    }

    public boolean isEditable() {
        return editable;
    }
}
