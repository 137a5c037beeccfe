/*
 * Opens a modal tag-editing popup as soon as it is constructed, listing the selected tags with
 * remove buttons and, when editable, a combo box of the remaining tags with an Add button. Adding
 * a tag moves it from the available list to the selected list and the view, and removing one does
 * the reverse. Both lists are the caller's own objects and are changed in place, so the owning
 * TagListComponent sees every change. When the popup is accepted or closed, the owner's tag strip
 * is rebuilt from the selected list.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ItemCaptionGenerator;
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

/**
 * Component with list (from combo box) of possible tags and information about already selected ones.
 */
class AddTagListComponent {

    /**
     * When false the popup is read-only: there is no combo box, remove buttons are hidden, and the
     * owner's strip is not refreshed.
     */
    private boolean editable;
    /**
     * Holds the tags not yet selected. It is the very list passed in as all categories, so the
     * combo box and the owner share it.
     */
    private List<TagDto> availableCategories;
    private List<TagDto> selectedCategories;

    private CssLayout selectedCategoriesDiv;
    private ComboBox<TagDto> categoryComboBox;
    private AbstractLayout tagsLayout;
    private TagListComponent tagListComponent;

    /**
     * The fields are assigned before the window is built because createAddTagPopup reads
     * availableCategories, selectedCategories and editable. Adding the window to the current UI
     * displays it.
     */
    AddTagListComponent(List<TagDto> allCategories, List<TagDto> selectedCategories, boolean editable,
                        AbstractLayout tagsLayout, TagListComponent tagListComponent) {
        this.availableCategories = getAvailableTags(allCategories, selectedCategories);
        this.selectedCategories = selectedCategories;
        this.editable = editable;
        this.tagsLayout = tagsLayout;
        this.tagListComponent = tagListComponent;
        UI.getCurrent().addWindow(createAddTagPopup());
    }

    private HorizontalLayout buildTagElement(TagDto category) {
        HorizontalLayout categoryElement = new HorizontalLayout();
        categoryElement.setSpacing(false);
        categoryElement.setStyleName("category-element");
        // The tag is stored as component data so removeTag can tell which TagDto this element
        // stands for.
        categoryElement.setData(category);

        Label categoryLabel = new Label(category.getName());
        Button removeBtn = createRemoveButton(categoryElement);
        categoryElement.addComponents(categoryLabel, removeBtn);
        categoryElement.setComponentAlignment(categoryLabel, Alignment.MIDDLE_CENTER);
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
        // addTagComponent adds the combo row to mainLayout itself, before the selected-tags area
        // is added below, so the row appears above the tags.
        categoryComboBox = addTagComponent(mainLayout);

        mainLayout.addComponent(selectedCategoriesDiv);
        Button accept = CommonButtons.closeButton(
                event -> {
                    // Closing also fires the close listener from createWindow, which refreshes
                    // again. createTags clears the layout first, so the second pass rebuilds the
                    // same content.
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
        // The "no tag" label appears only in read-only mode. An editable popup with no tags shows
        // just the combo box row.
        if (!editable && selectedCategories.isEmpty()) {
            createSelectedCategoriesDiv.addComponent(new Label(Messages.message("parametrization.tags.noTag")));
        }
        return createSelectedCategoriesDiv;
    }

    private ComboBox<TagDto> addTagComponent(VerticalLayout mainLayout) {
        // When read-only, no row is added and null is returned, leaving categoryComboBox null.
        // addNewTag and removeTag use it, but they are reached only through the Add button and the
        // remove buttons, which exist or are visible only when editable.
        if (editable) {
            HorizontalLayout categorySelectDiv = new HorizontalLayout();
            categorySelectDiv.setWidth(100, Sizeable.Unit.PERCENTAGE);

            ComboBox<TagDto> createCategoryComboBox = new ComboBox<>(
                    Messages.message("parametrization.tags.addTag"), availableCategories);
            createCategoryComboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
            createCategoryComboBox.setItemCaptionGenerator((ItemCaptionGenerator<TagDto>) TagDto::getName);

            String styledLabel = ButtonStylesProvider.getIconStyle(Icon.PLUS, Messages.message("common.add"));
            Button addButton = Buttons.basicButton(styledLabel);
            addButton.setCaptionAsHtml(true);
            addButton.addStyleName("complex-right");
            addButton.setWidth(100, Sizeable.Unit.PIXELS);

            categorySelectDiv.addComponents(createCategoryComboBox, addButton);
            categorySelectDiv.setExpandRatio(createCategoryComboBox, 1f);
            categorySelectDiv.setComponentAlignment(addButton, Alignment.BOTTOM_RIGHT);
            mainLayout.addComponent(categorySelectDiv);
            addButton.addClickListener(event -> addNewTag());
            return createCategoryComboBox;
        }
        return null;
    }

    private List<TagDto> getAvailableTags(List<TagDto> allCategories, List<TagDto> selectedCategories) {
        // Matching uses TagDto equality. The returned list is the argument itself, not a new
        // list.
        allCategories.removeAll(selectedCategories);
        return allCategories;
    }

    private void addNewTag() {
        TagDto selectedCategory = categoryComboBox.getValue();
        if (selectedCategory == null) {
            return;
        }
        // Example: with available [A, B, C] and selected [D], choosing B leaves available [A, C].
        // It clears the combo value and appends B both to the view and to selected, giving [D, B].
        availableCategories.remove(selectedCategory);
        // This is called after changing the list the combo box was built from, so the drop-down
        // stops offering the added tag.
        categoryComboBox.getDataProvider().refreshAll();
        categoryComboBox.setSelectedItem(null);

        HorizontalLayout categoryElement = buildTagElement(selectedCategory);
        selectedCategoriesDiv.addComponent(categoryElement);
        selectedCategories.add(selectedCategory);
    }

    private Window createWindow(VerticalLayout mainLayout) {
        String title = Messages.message("parametrization.tags");
        Window categoryWindow = new Window(title, mainLayout);
        categoryWindow.setStyleName("categories-popup");
        categoryWindow.setModal(true);
        categoryWindow.setClosable(true);
        categoryWindow.addCloseShortcut(KeyCode.ESCAPE);
        // Any close, including the Escape shortcut and the window's close button, refreshes the
        // owner's tag strip.
        categoryWindow.addCloseListener(closeEvent -> refreshTagsInParameterView());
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
        // The element's data holds the TagDto set in buildTagElement.
        selectedCategories.remove(parent.getData());
        // Putting the tag back makes it selectable again in the combo box. It is appended at the
        // end of the available list, so its former position is not kept.
        availableCategories.add((TagDto)parent.getData());
        categoryComboBox.getDataProvider().refreshAll();
        categoryComboBox.setSelectedItem(null);
    }

    public boolean isEditable() {
        return editable;
    }
}
