/*
 * Shows a modal popup for editing a parameter's tags. The constructor splits the full tag list
 * into tags still available and tags already selected, then builds the window and opens it at
 * once. In editable mode, a combo box over the available tags and an add button move a tag into
 * the selected area, and each selected tag's remove button moves it back. Read-only mode only
 * lists the selected tags. Additions and removals go to the listener when one is set, otherwise
 * straight into the selected list. When an editable popup closes, the selected list is handed to
 * CategoryListComponent.createTags to redraw the tags in the parameter view.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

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
import pl.dormezo.mpp.ui.mp.parameter.CategoryListComponent;

/**
 * Katgegory list component to display in parameter view.
 **/
public class AddCategoryListComponent {

    /**
     * Null until setListener is called. The constructor opens the window before that call, but a
     * listener set afterwards still applies to every later add or remove click.
     */
    private CategoryListComponent.EventListener listener;
    private boolean editable;
    /**
     * The caller's allCategories list itself, minus the selected tags. It shrinks as tags are
     * added and grows as they are removed.
     */
    private List<TagDto> availableCategories;
    private List<TagDto> selectedCategories;
    private CssLayout selectedCategoriesDiv;
    /**
     * Stays null when the component is not editable, because addCategoryComponent builds it only
     * in editable mode.
     */
    private ComboBox<TagDto> categoryComboBox;
    private AbstractLayout tagsLayout;
    private CategoryListComponent categoryListComponent;

    public AddCategoryListComponent(List<TagDto> allCategories,
                                    List<TagDto> selectedCategories,
                                    boolean editable,
                                    AbstractLayout tagsLayout,
                                    CategoryListComponent categoryListComponent) {
        // Must be assigned before createAddCategoryPopup runs, since the combo box is built from
        // it. It changes the caller's allCategories list in place.
        this.availableCategories = getAvailableCategories(allCategories, selectedCategories);
        this.selectedCategories = selectedCategories;
        this.editable = editable;
        this.tagsLayout = tagsLayout;
        this.categoryListComponent = categoryListComponent;

        UI.getCurrent().addWindow(createAddCategoryPopup());
    }

    /**
     * Storing the tag as the layout's data lets removeTag recover which tag a remove button
     * belongs to from the button's parent element.
     */
    private HorizontalLayout buildCategoryElement(TagDto category) {
        HorizontalLayout categoryElement = new HorizontalLayout();
        categoryElement.setSpacing(false);
        categoryElement.setStyleName("category-element");
        categoryElement.setData(category);
        Label categoryLabel = new Label(category.getName());
        Button removeBtn = createRemoveButton(categoryElement);

        categoryElement.addComponents(categoryLabel, removeBtn);
        categoryElement.setComponentAlignment(categoryLabel, Alignment.MIDDLE_CENTER);
        // Hiding the remove button in read-only mode also means removeTag, which uses
        // categoryComboBox, is never reached while that combo box is null.
        if (!isEditable()) {
            removeBtn.setVisible(false);
        }
        return categoryElement;
    }

    private Window createAddCategoryPopup() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();

        Window categoryWindow = createWindow(mainLayout);

        // The selected-tags area is created before the combo box row but added after it, so the
        // add row appears above the selected tags.
        selectedCategoriesDiv = selectedCategoriesComponent();
        categoryComboBox = addCategoryComponent(mainLayout);
        mainLayout.addComponent(selectedCategoriesDiv);

        // Refreshing before close passes the tags as they stand when the user accepts. Closing
        // also fires the close listener set in createWindow, which covers closing by Escape or the
        // window's close control.
        Button accept = CommonButtons.closeButton(event -> {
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
        // Read-only popups cannot change tags, so nothing is redrawn for them. When a listener is
        // set, addNewTag and removeTag do not change selectedCategories themselves.
        if (editable) {
            categoryListComponent.createTags(selectedCategories, this.tagsLayout);
        }
    }

    private CssLayout selectedCategoriesComponent() {
        CssLayout createSelectedCategoriesDiv = new CssLayout();
        createSelectedCategoriesDiv.setSizeFull();
        for (TagDto category : selectedCategories) {
            HorizontalLayout categoryElement = buildCategoryElement(category);
            createSelectedCategoriesDiv.addComponent(categoryElement);
        }
        // An empty editable popup stays blank for the combo box to fill. Only the read-only view
        // shows the no-tag message.
        if (!editable && selectedCategories.isEmpty()) {
            createSelectedCategoriesDiv.addComponent(new Label(Messages.message("parametrization.tags.noTag")));
        }
        return createSelectedCategoriesDiv;
    }

    private ComboBox<TagDto> addCategoryComponent(VerticalLayout mainLayout) {
        if (editable) {
            HorizontalLayout categorySelectDiv = new HorizontalLayout();
            categorySelectDiv.setWidth(100, Sizeable.Unit.PERCENTAGE);

            ComboBox<TagDto> createCategoryComboBox = new ComboBox<>(Messages.message("parametrization.tags.addTag"),
                    availableCategories);
            createCategoryComboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
            createCategoryComboBox.setItemCaptionGenerator((ItemCaptionGenerator<TagDto>) TagDto::getName);

            String styledLabel = ButtonStylesProvider.getIconStyle(Icon.PLUS, Messages.message("common.add"));
            Button addButton = Buttons.basicButton(styledLabel);
            addButton.setCaptionAsHtml(true);
            addButton.addStyleName("complex-right");
            addButton.setWidth(79, Sizeable.Unit.PIXELS);

            categorySelectDiv.addComponents(createCategoryComboBox, addButton);
            // The combo box takes all width left after the fixed 79-pixel add button.
            categorySelectDiv.setExpandRatio(createCategoryComboBox, 1);
            categorySelectDiv.setComponentAlignment(addButton, Alignment.BOTTOM_RIGHT);
            mainLayout.addComponent(categorySelectDiv);

            addButton.addClickListener(event -> addNewTag());
            return createCategoryComboBox;
        }
        // Read-only mode gets no combo box, so categoryComboBox is null there.
        return null;
    }

    private List<TagDto> getAvailableCategories(List<TagDto> allCategories,
                                                     List<TagDto> selectedCategories) {
        // removeAll drops every element equal to any selected tag. For example, all [A, B, C] with
        // selected [B] leaves [A, C]. The caller's list is changed and returned, not copied.
        allCategories.removeAll(selectedCategories);
        return allCategories;
    }

    private void addNewTag() {
        TagDto selectedCategory = categoryComboBox.getValue();
        if (selectedCategory == null) {
            return;
        }
        // The tag leaves the list the combo box was built from, and refreshAll makes the drop-down
        // re-read it. Clearing the selection keeps a second click from adding the same tag again.
        availableCategories.remove(selectedCategory);
        categoryComboBox.getDataProvider().refreshAll();
        categoryComboBox.setSelectedItem(null);

        HorizontalLayout categoryElement = buildCategoryElement(selectedCategory);
        selectedCategoriesDiv.addComponent(categoryElement);

        // With a listener, recording the addition is left to it. Otherwise the tag goes into the
        // selected list that refreshTagsInParameterView later passes on.
        if (listener != null) {
            listener.categoryAddedEvent(selectedCategory);
        } else {
            selectedCategories.add(selectedCategory);
        }
    }

    private Window createWindow(VerticalLayout mainLayout) {
        String title = Messages.message("parametrization.tags");
        Window categoryWindow = new Window(title, mainLayout);

        categoryWindow.setStyleName("categories-popup");
        categoryWindow.setModal(true);
        categoryWindow.setClosable(true);
        categoryWindow.addCloseShortcut(KeyCode.ESCAPE);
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

        if (listener != null) {
            // The element's data is the TagDto stored by buildCategoryElement.
            listener.categoryRemovedEvent((TagDto) parent.getData());
        } else {
            selectedCategories.remove(parent.getData());
        }
        // The removed tag is appended to the end of availableCategories whatever its earlier
        // position. The combo box is then refreshed and cleared as in addNewTag.
        availableCategories.add((TagDto) parent.getData());
        categoryComboBox.getDataProvider().refreshAll();
        categoryComboBox.setSelectedItem(null);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setListener(CategoryListComponent.EventListener listener) {
        this.listener = listener;
    }
}
