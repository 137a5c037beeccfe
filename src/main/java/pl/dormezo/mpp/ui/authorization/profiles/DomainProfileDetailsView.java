/*
 * Read-only panel for one profile. A two-column grid shows code, description and default tag as
 * caption and value pairs, and, only when a default tag is set, four checkboxes for the tag's
 * attributes. The edit and remove buttons delegate to DomainProfileDetailsPresenter, and remove
 * first asks for confirmation. Both buttons are disabled without modification rights, and remove
 * is also disabled for a profile marked as used.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;

public class DomainProfileDetailsView extends AbstractDomainProfileView {
    private static final long serialVersionUID = -3519853733579428207L;
    /**
     * Transient, so the presenter is not serialized together with the view.
     */
    private transient DomainProfileDetailsPresenter presenter;

    DomainProfileDetailsView(DomainProfileDetailsPresenter presenter, DomainProfileDto bean) {
        super(bean);
        this.presenter = presenter;
        // Builds the content once the fields are set, since the base constructor leaves this to
        // subclasses.
        initComponents();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        initProfileDetails();
        addComponent(mainLayout);
    }

    private void initProfileDetails() {
        // Each row holds a caption and a value. The three info rows plus up to four attribute rows
        // give the seven rows.
        GridLayout profileFields = new GridLayout(2, 7);
        profileFields.addStyleName("profile-grid");
        MarginInfo marginInfo = new MarginInfo(false, false, true, false);
        profileFields.setMargin(marginInfo);
        profileFields.setSpacing(true);
        addInfoValue(profileFields, Messages.message("settings.profiles.properties.code"), bean.getCode());
        addInfoValue(profileFields, Messages.message("settings.profiles.properties.description"), bean.getDescription());
        addInfoValue(profileFields, Messages.message("settings.profiles.properties.defaultTag"), bean.getDefaultTag());
        profileFields.setHeight(75, Sizeable.Unit.PIXELS);
        mainLayout.addComponent(profileFields);
        mainLayout.setComponentAlignment(profileFields, Alignment.TOP_LEFT);
        // Attribute rows appear only when a default tag is set. A blank or null tag leaves the
        // grid with just the three info rows.
        if (StringUtils.isNotBlank(bean.getDefaultTag())) {
            addDefaultTagRows(profileFields);
        }
    }

    private void addDefaultTagRows(GridLayout profileFields) {
        addAttributesInfoValue(profileFields, Messages.message("settings.profiles.properties.defaultTag.attribute.addToParameter"),
                bean.isAddTagAutomaticallyToNewParameters());
        addAttributesInfoValue(profileFields, Messages.message("settings.profiles.properties.defaultTag.attribute.addToFunction"),
                bean.isAddTagAutomaticallyToNewFunctions());
        addAttributesInfoValue(profileFields, Messages.message("settings.profiles.properties.defaultTag.attribute.filterParameters"),
                bean.isUseTagToFilterParameters());
        addAttributesInfoValue(profileFields, Messages.message("settings.profiles.properties.defaultTag.attribute.filterFunctions"),
                bean.isUseTagToFilterFunctions());
    }

    /**
     * Each call fills one grid row with the checkbox in the left column and the caption in the
     * right, the reverse of addInfoValue. An unset attribute shows both a disabled checkbox and a
     * disabled caption, while a set one stays enabled.
     */
    private void addAttributesInfoValue(GridLayout layout, String caption, boolean valueTo) {
        CheckBox valueCheckBox = new CheckBox();
        valueCheckBox.setValue(valueTo);
        Label captionLabel = Labels.undefinedSizeLabelWithText(caption);
        if (!valueTo) {
            valueCheckBox.setEnabled(false);
            captionLabel.setEnabled(false);
        }
        layout.addComponents(valueCheckBox, captionLabel);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);
        layout.setComponentAlignment(valueCheckBox, Alignment.MIDDLE_RIGHT);
    }

    @Override
    protected void createButtons() {
        addEditButton();
        addRemoveButton();
        buildButtons();
    }

    private void addEditButton() {
        Button editButton = PanelButtons.createDefaultEditButton(event -> presenter.editProfile(bean));
        editButton.setDescription(Messages.message("settings.profiles.tooltips.edit"));
        editButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        addButton(editButton);
    }

    private void addRemoveButton() {
        Button removeButton = PanelButtons.createRemoveButtonWithShortcut(event -> showDeleteConfirmDialog());
        removeButton.setDescription(Messages.message("settings.profiles.tooltips.delete"));
        // Disabled for a profile marked as used as well as for users without modification rights.
        removeButton.setEnabled(!bean.isUsed() && UserRoleChecker.hasHyperonStudioModificationRight());
        addButton(removeButton);
    }

    private void showDeleteConfirmDialog() {
        // The code is escaped with HTML4 entities before it is placed in the message text.
        String confirmMessage = Messages.message("settings.profiles.deletePopup.message", StringEscapeUtils.escapeHtml4(bean.getCode()));
        String windowTitle = Messages.message("settings.profiles.deletePopup.title");
        ConfirmDialogBox.openConfirmSmallDialog(windowTitle, confirmMessage, result -> {
            // Only a confirmed dialog triggers removal; cancelling leaves the profile untouched.
            if (result) {
                presenter.remove();
            }
        });
    }

    /**
     * Adds one row: the caption is aligned right in the left column, and the value is bold and
     * aligned left in the right column.
     */
    private void addInfoValue(GridLayout layout, String caption, String value) {
        Label captionLabel = Labels.undefinedSizeLabelWithText(caption);
        Label valueLabel = Labels.boldSectionLabel(value);
        layout.addComponents(captionLabel, valueLabel);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);
        layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
    }
}
