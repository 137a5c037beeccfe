/*
 * Describes an element opened for viewing: the selected version's id and name set against the
 * active version's id. From these it decides whether the element is an archived copy, and builds
 * the display title from that decision.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import pl.dormezo.mpp.utils.Messages;

public class OpenElementDto implements TitleResolver {
    private final int selectedElementId;
    private final String selectedElementName;
    private final int activeElementId;
    /**
     * Set only through setForcedArchive and false until then; when true it marks the element
     * archived even if the two ids match.
     */
    private boolean forcedArchive;

    public OpenElementDto(int selectedElementId, String selectedElementName, int activeElementId) {
        this.selectedElementId = selectedElementId;
        this.selectedElementName = selectedElementName;
        this.activeElementId = activeElementId;
    }

    /**
     * Archived when forced or when the selected id differs from the active one, e.g. selected 7
     * with active 9 is archived, while 9 with 9 is not.
     */
    public boolean isArchive() {
        long lastElementVersion = activeElementId;
        return forcedArchive || selectedElementId != lastElementVersion;
    }

    @Override
    public String getTitle() {
        // Appends the localized archive suffix only for archived elements, so the current version
        // shows its bare name.
        return selectedElementName + (isArchive() ? Messages.message("archive.element") : "");
    }

    public int getSelectedElementId() {
        return selectedElementId;
    }

    public String getSelectedElementName() {
        return selectedElementName;
    }

    public int getActiveElementId() {
        return activeElementId;
    }

    public void setForcedArchive(boolean forcedArchive) {
        this.forcedArchive = forcedArchive;
    }
}
