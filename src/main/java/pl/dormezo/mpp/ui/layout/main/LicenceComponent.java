/*
 * Shows the licence text and the licence message from the build version label as two
 * undefined-size labels in a CSS layout, styled label-left and label-right.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

class LicenceComponent extends CustomComponent {

    private static final long serialVersionUID = 5531094388054039767L;
    private CssLayout licenceLayout = new CssLayout();

    LicenceComponent(BuildVersionLabel applicationVersion) {
        setWidthUndefined();
        setStyleName("licence");

        setCompositionRoot(licenceLayout);
        Label licenceLabel = Labels.undefinedSizeLabelWithText(applicationVersion.getLicense());
        licenceLabel.addStyleName("label-left");
        licenceLayout.addComponent(licenceLabel);
        Label messageLabel = Labels.undefinedSizeLabelWithText(applicationVersion.getLicenseMessage());
        messageLabel.addStyleName("label-right");
        licenceLayout.addComponent(messageLabel);
    }

    /**
     * Same contract as EnvironmentInfoComponent: mutual canEqual, inherited equality, then the
     * licenceLayout field compared with null handled.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LicenceComponent)) return false;
        final LicenceComponent other = (LicenceComponent) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$licenceLayout = this.licenceLayout;
        final Object other$licenceLayout = other.licenceLayout;
        if (this$licenceLayout == null ? other$licenceLayout != null : !this$licenceLayout.equals(other$licenceLayout))
            return false;
        return true;
    }

    /**
     * A subclass can override this to decline equality with this class, so equals stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof LicenceComponent;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $licenceLayout = this.licenceLayout;
        // The hash is the inherited hash times 59 plus the layout's hash, or plus 43 when the
        // layout is null.
        result = result * PRIME + ($licenceLayout == null ? 43 : $licenceLayout.hashCode());
        return result;
    }
}
