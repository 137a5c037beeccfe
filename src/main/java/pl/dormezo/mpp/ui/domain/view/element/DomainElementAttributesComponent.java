/*
 * Shows a domain element's attributes in a tree grid inside a collapsible section, with buttons to
 * clear filters, switch the whole grid in and out of edit mode, save, cancel, and copy values from
 * or to the element through the presenter. The constructor sorts the attributes before init runs.
 * initBody builds the grid first, then wraps mainLayout in the section, and setRoot makes that
 * section the composition root. The shared allElementsEditionMode flag is flipped by edit, cancel
 * and successful save, and it keeps the copy buttons disabled while editing. Saving pushes grid
 * values into the DTOs and calls presenter.modify only when the grid validates; the element is
 * then refetched by path either way.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Sections;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AbstractListView;
import pl.dormezo.mpp.util.ui.AccordionSection;

public class DomainElementAttributesComponent extends AbstractListView {
    private static final Logger log = LoggerFactory.getLogger(DomainElementAttributesComponent.class);
    private static final long serialVersionUID = -2942495725090987576L;
    private static final String COPY_FROM_MESSAGE_KEY = "domain.view.attributes.copyFrom";

    private transient DomainElementDto dto;
    private transient List<DomainElementAttributeDto> attributes;
    private transient DomainFilterValuesHolder domainFilterValuesHolder;
    private transient DomainElementPresenter presenter;
    /**
     * False means read mode. editButtonAction is the only place that flips it, so edit, cancel and
     * a successful save each toggle it.
     */
    private boolean allElementsEditionMode = false;
    private Button editButton;
    private Button cancelButton;
    private Button saveButton;
    private Button copyFromButton;
    private Button copyToButton;
    private DomainElementAttributeTreeGrid grid;
    private String path;
    /**
     * Path up to its last "[", e.g. "a.b[c]" becomes "a.b"; used as the key for stored filters.
     */
    private String pathWithoutCollectionCode;
    private AccordionSection section;

    DomainElementAttributesComponent(DomainElementPresenter presenter, DomainElementDto dto, String path, DomainFilterValuesHolder domainFilterValuesHolder) {
        this.presenter = presenter;
        this.domainFilterValuesHolder = domainFilterValuesHolder;
        this.dto = dto;
        this.path = path;
        // Path must contain "[": otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        this.pathWithoutCollectionCode = removeCollectionCodeFromPath(path);
        // Must run before init, since the grid and the section title read the attributes field.
        reloadAttributes();
        addStyleName("domain-element-section");

        init();
        mainLayout.setSizeFull();
    }

    private String removeCollectionCodeFromPath(String path) {
        return path.substring(0, path.lastIndexOf("["));
    }

    void changeActionStatus(boolean buttonsEnable) {
        // While the whole grid is in edit mode, calls are ignored so copy actions stay disabled.
        if (!allElementsEditionMode) {
            changeCopyButtonsStatus(buttonsEnable);
        }
    }

    void changeCopyButtonsStatus(boolean buttonsEnable) {
        // Enabled only when the caller asks for it and the presenter grants write access plus
        // modification right.
        copyFromButton.setEnabled(isProperToEnable(buttonsEnable));
        copyToButton.setEnabled(isProperToEnable(buttonsEnable));
    }

    private boolean isProperToEnable(boolean buttonsEnable) {
        return buttonsEnable && presenter.isWriteAccessAndHasHyperonStudioModificationRight();
    }

    private void reloadAttributes() {
        // Sorts the list held by the DTO in place: by groupOrder, then attrOrder, then code.
        // Example: groups 2 and 1 give 1 first; in equal groups, equal attrOrder falls back to
        // code order.
        this.attributes = dto.getAttributes();
        this.attributes.sort((o1, o2) -> {
            int group = o1.getGroupOrder() - o2.getGroupOrder();
            if (group == 0) {
                int order = o1.getAttrOrder().compareTo(o2.getAttrOrder());
                if (order == 0) {
                    return o1.getCode().compareTo(o2.getCode());
                }
                return order;
            } else {
                return group;
            }
        });
    }

    private void reloadDomainElement() {
        // Replaces the DTO with a freshly fetched one; the attributes field keeps the old list
        // until reloadAttributes runs.
        this.dto = presenter.getCompleteDomainElement(path);
    }

    @Override
    protected void setRoot() {
        setCompositionRoot(section);
    }

    @Override
    protected void initBody() {
        // The grid is added before the section is built because the section wraps mainLayout and
        // its title counts attributes.
        mainLayout.addComponent(initGrid());

        initSection();
    }

    private void initSection() {
        section = Sections.newSectionWithBody(mainLayout, getSectionTitle());
        addSectionButtons();
    }

    private String getSectionTitle() {
        StringBuilder title = new StringBuilder(Messages.message("domain.view.attributes.title"));

        if (attributes != null) {
            // Five attributes give a title of the message followed by " [5]"; a null list leaves
            // the plain message.
            title.append(" [").append(attributes.size()).append("]");
        }
        return title.toString();
    }

    private void addSectionButtons() {
        // Buttons appear in this order: clear filter, save, cancel, edit, then the popup menu with
        // the copy actions.
        this.section.addSectionButton(createClearFilterButton());
        this.section.addSectionButton(createSaveButton());
        this.section.addSectionButton(createCancelButton());
        this.section.addSectionButton(createEditButton());
        this.section.addSectionButton(additionalActionButton());
    }

    private Button createClearFilterButton() {
        Button clearFilterButton = Buttons.basicButton(Messages.message("domain.view.clearFilter.button"));
        clearFilterButton.setDescription(clearFilterButton.getCaption());
        // Stored filters are cleared under the stripped path, then in the grid itself.
        clearFilterButton.addClickListener(event -> {
            domainFilterValuesHolder.clearFilters(pathWithoutCollectionCode);
            grid.clearFilters();
        });
        return clearFilterButton;
    }

    private Button additionalActionButton() {
        PopupButton additionalActionButton = Buttons.additionalPanelBtn(Icon.HAMBURGER);
        final VerticalLayout popupLayout = (VerticalLayout) additionalActionButton.getContent();
        popupLayout.addComponent(createCopyFromButton());
        popupLayout.addComponent(createCopyToButton());
        return additionalActionButton;
    }

    private boolean isValid() {
        return grid.isValid();
    }


    private Button createEditButton() {
        this.editButton = PanelButtons.createDefaultEditButton((event) -> editButtonAction());
        // Enabled by role alone, but shown only when the element allows edition and the presenter
        // grants write access.
        this.editButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        this.editButton.setVisible(!dto.isEditionDisable() && presenter.isWriteAccessAndHasHyperonStudioModificationRight());
        return this.editButton;
    }

    private Button createSaveButton() {
        // Toggles edition off after saving, only when validation passed.
        this.saveButton = PanelButtons.createDefaultSaveButton((event) -> {
            saveAttributes();
            // Checked again after saving; on invalid input the grid stays in edit mode so values
            // can be corrected.
            if (isValid()) {
                reloadAttributes();
                this.editButtonAction();
            }
        });
        this.saveButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        this.saveButton.setVisible(false);
        return this.saveButton;
    }

    void saveAttributes() {
        log.debug("saving new attributes");
        // Grid values are written into the DTOs before validation, so isValid sees the entered
        // values.
        grid.updateDtoValues();
        if (isValid()) {
            this.presenter.modify(dto, getAttributesToSave(), false);
        }
        // Runs even when validation failed and nothing was sent to the presenter.
        reloadDomainElement();
    }

    private Button createCancelButton() {

        // Cancel only toggles edit mode back; it never calls saveAttributes.
        this.cancelButton = PanelButtons.createDefaultCancelButton((event) -> editButtonAction());
        this.cancelButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        this.cancelButton.setVisible(false);
        return this.cancelButton;
    }

    private Button createCopyFromButton() {
        final String description = Messages.message(COPY_FROM_MESSAGE_KEY);
        this.copyFromButton = Buttons.linkButton(Icon.COPY, description);
        this.copyFromButton.setDescription(description);
        this.copyFromButton.addClickListener((event) -> copyFromAction());
        this.copyFromButton.setEnabled(presenter.isWriteAccessAndHasHyperonStudioModificationRight());
        return this.copyFromButton;
    }

    private void copyFromAction() {
        log.debug("btn copyFrom pressed");
        presenter.processCopyFrom(this.dto, this.path);
    }

    private Button createCopyToButton() {
        this.copyToButton = Buttons.linkButton(Icon.COPY, Messages.message("domain.view.attributes.copyTo"));
        this.copyToButton.setDescription(Messages.message("domain.view.attributes.copyTo"));
        this.copyToButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        this.copyToButton.addClickListener((event) -> copyToAction());
        // Overrides the role-only setting above: copy-to also needs at least one attribute with a
        // non-blank value.
        this.copyToButton.setEnabled(presenter.isWriteAccessAndHasHyperonStudioModificationRight() && isSomethingToCopy());
        return this.copyToButton;
    }

    private void copyToAction() {
        log.debug("btn copyTo pressed");
        presenter.processCopyTo(this.dto, this.path);
    }

    private List<DomainElementAttributeDto> getAttributesToSave() {
        List<DomainElementAttributeDto> elementAttributes = new ArrayList<>();
        for (DomainElementAttributeDto attr : attributes) {
            // Only rows in edit mode take their value from the grid; every attribute is added to
            // the result either way.
            if (grid.isInEditMode(attr.getId())) {
                attr.setValue(grid.getValue(attr.getId()));
            }
            elementAttributes.add(attr);
        }
        return elementAttributes;
    }

    private void editButtonAction() {
        allElementsEditionMode = !allElementsEditionMode;
        grid.changeAllAttributesEditionStatus(allElementsEditionMode);
        switchButtonsVisibility(allElementsEditionMode);
        grid.refresh();
        // Leaving edit mode re-enables copy-to only if some attribute has a value; entering edit
        // mode disables both copy buttons.
        copyToButton.setEnabled(!allElementsEditionMode && isSomethingToCopy());
        copyFromButton.setEnabled(!allElementsEditionMode);
        // Lets the presenter react to the new mode.
        presenter.editionStatus(allElementsEditionMode);
    }

    private void switchButtonsVisibility(boolean visible) {
        editButton.setVisible(!visible);
        saveButton.setVisible(visible);
        cancelButton.setVisible(visible);
    }

    private boolean isSomethingToCopy() {
        for (DomainElementAttributeDto attr : attributes) {
            // Null, empty and whitespace-only values all count as nothing to copy.
            if (StringUtils.isNotBlank(attr.getValue())) {
                return true;
            }
        }

        return false;
    }

    private Component initGrid() {
        if (this.grid != null) {
            // Filters of a grid being replaced are saved first; the new grid then loads filters
            // from the shared holder.
            this.grid.saveCurrentFilters();
        }
        this.grid = new DomainElementAttributeTreeGrid(this, presenter, domainFilterValuesHolder);
        this.grid.loadFilters();
        return this.grid.getGridComponent();
    }

    public void restore() {
        this.section.openWithoutMaximized();
    }

    /**
     * Returns the sorted list itself, not a copy.
     */
    public List<DomainElementAttributeDto> getAttributes() {
        return this.attributes;
    }

    public boolean isAllElementsEditionMode() {
        return allElementsEditionMode;
    }

    public String getPathWithoutCollectionCode() {
        return this.pathWithoutCollectionCode;
    }

}
