/*
 * Header widget showing the environment name and the build version as one label in a horizontal
 * layout; equality and hashing combine the inherited component equality with the layout field.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

class EnvironmentInfoComponent extends CustomComponent {

    private static final long serialVersionUID = 5531094388054039767L;
    private HorizontalLayout environmentLayout = new HorizontalLayout();

    EnvironmentInfoComponent(String environment, BuildVersionLabel applicationVersion) {
        setWidthUndefined();
        setStyleName("environment");

        setCompositionRoot(environmentLayout);
        Label version = Labels.undefinedSizeLabelWithText(infoLabel(environment, applicationVersion));
        environmentLayout.addComponent(version);
    }

    private String infoLabel(String environment, BuildVersionLabel applicationVersion) {
        StringBuilder sb = new StringBuilder();
        // A null environment drops the prefix but keeps the separating space, so version V alone
        // gives " V"; environment "test" gives the localized environment word, a space, "test", a
        // space and V.
        if (environment != null) {
            sb.append(Messages.message("mpp.environment"));
            sb.append(" ");
            sb.append(environment);
        }
        sb.append(" ");
        sb.append(applicationVersion.getVersion());
        return sb.toString();
    }

    /**
     * Equal only when both sides accept each other through canEqual, super.equals holds, and the
     * layouts are equal or both null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EnvironmentInfoComponent)) return false;
        final EnvironmentInfoComponent other = (EnvironmentInfoComponent) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        final Object thisEnvironmentLayout = this.environmentLayout;
        final Object otherEnvironmentLayout = other.environmentLayout;
        if (thisEnvironmentLayout == null ? otherEnvironmentLayout != null : !thisEnvironmentLayout.equals(otherEnvironmentLayout))
            return false;
        return true;
    }

    /**
     * A subclass can override this to refuse equality with plain instances, which keeps equals
     * symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof EnvironmentInfoComponent;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object thisEnvironmentLayout = this.environmentLayout;
        // The inherited hash is multiplied by 59, then the layout's hash is added, or 43 when the
        // layout is null.
        result = result * PRIME + (thisEnvironmentLayout == null ? 43 : thisEnvironmentLayout.hashCode());
        return result;
    }
}
