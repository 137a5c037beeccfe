/*
 * Builds a small block with a region caption above the region code and, in edit mode, an edit
 * button wired to the caller's click listener. The mode and access flags come as suppliers from a
 * VisibilityInfoProvider, but they are read only while the constructor runs init. The layout
 * therefore reflects the state at construction, and a change of mode needs a new component.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.details.VisibilityInfoProvider;

public class RegionComponent extends VerticalLayout {

    /**
     * These suppliers are transient, so they are left out of Java serialization of the component.
     */
    private final transient BooleanSupplier isEditMode;
    private final transient BooleanSupplier isArchiveMode;
    private final transient BooleanSupplier isNewMode;
    private final transient BooleanSupplier hasWriteAccess;

    private final String regionCode;
    private final Button.ClickListener editClickedHandler;

    /**
     * The click listener is attached only to the edit button, so it is never called when the
     * component is built outside edit mode.
     */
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
        // Outside edit mode no edit button exists at all. The archive, new and access checks below
        // apply only within edit mode.
        if (isEditMode.getAsBoolean()) {
            Button editRegionButton = createEditRegionButton();
            horizontalLayout.addComponent(editRegionButton);
        }
        return horizontalLayout;
    }

    private Component getRegionCodeComponent() {
        // isBlank treats null, empty and whitespace-only codes alike, so "  " shows the italic "no
        // region" label. Any other code is shown as a disabled styled button, which looks like a
        // tag but cannot be clicked.
        return StringUtils.isBlank(regionCode) ? createEmptyRegionLabel() : createRegionCodeButton(regionCode);
    }

    private Label createEmptyRegionLabel() {
        Label regionCodeLabel = new Label(Messages.message("parametrization.parameters.region.noRegion"));
        regionCodeLabel.addStyleName("italic-font");
        return regionCodeLabel;
    }

    private Button createRegionCodeButton(String regionCode) {
        Button regionCodeButton = Buttons.styledButton(regionCode);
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
        // The checks run in priority order. Archive mode hides the button; otherwise new-element
        // mode shows it disabled with an explanatory tooltip; otherwise it is shown and enabled
        // only with write access.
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
