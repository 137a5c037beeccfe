/*
 * Maps a colour name, ignoring case, to a dot icon label built by the shared icon factory.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.ui.Label;

import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;

class StatusIconResolver {
    private StatusIconResolver() {
    }

    static Label getIcon(String iconColor) {
        // Unknown names get the white dot, the same as "white"; a null name throws at toLowerCase.
        switch (iconColor.toLowerCase()) {
            case "black":
                return LabelsIcon.buildBlackDot();
            case "blue":
                return LabelsIcon.buildBlueDot();
            case "red":
                return LabelsIcon.buildRedDot();
            case "yellow":
                return LabelsIcon.buildYellowDot();
            case "green":
                return LabelsIcon.buildGreenDot();
            case "white":
            default:
                return LabelsIcon.buildWhiteDot();
        }
    }
}
