/*
 * Builds the region section of a parameter's details: a title label and a row holding the region
 * code as a disabled chip, or an italic "no region" label when the code is blank. In edit mode the
 * row also gets an edit button wired to the caller's click handler. The button's visibility and
 * enabled state come from mode and access suppliers read from VisibilityInfoProvider. All the
 * suppliers are evaluated once, while the constructor builds the layout, so later mode changes are
 * not reflected until a new component is built.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.function.BooleanSupplier;

import org.apache.commons.lang.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.ui.Messages;

public class RegionComponent extends VerticalLayout {

    /**
     * Marked transient, so these suppliers are not serialized with the component. They are only
     * read during init.
     */
    private transient final BooleanSupplier isEditMode;
    private transient final BooleanSupplier isArchiveMode;
    private transient final BooleanSupplier isNewMode;
    private final transient BooleanSupplier hasWriteAccess;

    private final String regionCode;

    /**
     * Passed straight to the edit button. This component does no region editing itself.
     */
    private final Button.ClickListener editClickedHandler;

    public RegionComponent(VisibilityInfoProvider visibilityInfoProvider, String regionCode, Button.ClickListener editClickedHandler) {
        this.isEditMode = visibilityInfoProvider.getEditModeSupp();
        this.isArchiveMode = visibilityInfoProvider.getArchiveModeSupp();
        this.isNewMode = visibilityInfoProvider.getNewElementSupp();
        this.hasWriteAccess = visibilityInfoProvider.getWriteAccessSupp();
        this.regionCode = regionCode;
        this.editClickedHandler = editClickedHandler;
        init();
    }

    private void init() {
        setStyleName("param-first-row-region-layout");
        setMargin(false);
        setSpacing(false);
        addComponent(createRegionTitle());
        addComponent(createHorizontalLayoutWithRegionAndEditBtt());
    }

    private Label createRegionTitle() {
        return Labels.smallText(Messages.message("parametrization.parameters.properties.region"));
    }

    private HorizontalLayout createHorizontalLayoutWithRegionAndEditBtt() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(false);
        horizontalLayout.setSizeUndefined();
        horizontalLayout.addComponent(getRegionCodeComponent());
        // The edit button exists only if edit mode was on at construction. Otherwise the row holds
        // just the code component.
        if (isEditMode.getAsBoolean()) {
            Button editRegionButton = createEditRegionButton();
            horizontalLayout.addComponent(editRegionButton);
        }
        return horizontalLayout;
    }

    private Component getRegionCodeComponent() {
        // isBlank treats null, empty and whitespace-only codes alike, so all of them show the "no
        // region" label.
        return StringUtils.isBlank(regionCode) ? createEmptyRegionLabel() : createRegionCodeButton(regionCode);
    }

    private Label createEmptyRegionLabel() {
        Label regionCodeLabel = new Label(Messages.message("parametrization.parameters.region.noRegion"));
        regionCodeLabel.addStyleName("italic-font");
        return regionCodeLabel;
    }

    private Button createRegionCodeButton(String regionCode) {
        Button regionCodeButton = Buttons.styledButton(regionCode);
        // Disabled so the code appears as a read-only chip.
        regionCodeButton.setEnabled(false);
        regionCodeButton.addStyleName("hyperon-button-region");
        return regionCodeButton;
    }

    private Button createEditRegionButton() {
        Button editRegionBtn = CommonButtons.createEditBtn(editClickedHandler);
        setEditRegionButtonVisibility(editRegionBtn);
        return editRegionBtn;
    }

    private void setEditRegionButtonVisibility(Button editRegionBtn) {
        // The checks run in priority order. Archive mode hides the button even if new mode is also
        // true. New mode shows it disabled with an explanatory tooltip. Otherwise the button is
        // enabled only with write access.
        if (isArchiveMode.getAsBoolean()) {
            editRegionBtn.setVisible(false);
        } else if (isNewMode.getAsBoolean()) {
            editRegionBtn.setVisible(true);
            editRegionBtn.setEnabled(false);
            editRegionBtn.setDescription(Messages.message("parametrization.parameters.region.noRegion.button.description"));
        } else {
            editRegionBtn.setVisible(true);
            editRegionBtn.setEnabled(hasWriteAccess.getAsBoolean());
        }
    }
}
