/*
 * Opens a small confirm dialog asking whether to overwrite an existing parameter or function that
 * has the entered name. A caller builds one of the two nested subclasses with the entered name,
 * the entered region version and the existing element's region version, then calls open with a
 * result handler. The base class picks the text: the region-change message if
 * REGION_CODE_NUMBER_ORDER says the two versions differ, otherwise the name-only message. The
 * subclasses supply message keys and the title for their element kind.
 */
package pl.dormezo.mpp.ui.mp.util;

import static pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox.openConfirmSmallDialog;
import static pl.dormezo.mpp.ui.Messages.message;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox.MessageBoxResultHandler;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public abstract class OverwriteElementConfirmationDialog {
    private final String enteredName;
    private final RegionVersionDto enteredRegionVersion;
    /**
     * Protected, unlike the other fields, so subclasses can read the existing version.
     */
    protected final RegionVersionDto existingRegionVersion;

    /**
     * The message is built from the constructor values just before the dialog opens. The handler
     * and the true flag go unchanged to openConfirmSmallDialog.
     */
    public void open(MessageBoxResultHandler resultHandler) {
        String confirmationMessage = getConfirmationMessage();
        openConfirmSmallDialog(getDialogTitle(), confirmationMessage, true, resultHandler);
    }

    String getConfirmationMessage() {
        // Any nonzero comparator result counts as a region change.
        boolean regionVersionChanged = RegionVersionDto.REGION_CODE_NUMBER_ORDER.compare(enteredRegionVersion, existingRegionVersion) != 0;
        String regionVersion;
        // A null existing version is shown as an empty string in the region-change message instead
        // of being dereferenced.
        if (existingRegionVersion == null) {
            regionVersion = "";
        } else {
            regionVersion = existingRegionVersion.getPresentationString();
        }
        return regionVersionChanged
                ? getRegionChangeMessage(enteredName, regionVersion)
                : getChangeNameOnlyMessage(enteredName);
    }

    /**
     * Used when the entered and existing region versions compare equal. It receives only the
     * entered name.
     */
    protected abstract String getChangeNameOnlyMessage(String enteredName);

    /**
     * The second argument is the existing version already rendered as text, or an empty string
     * when there was none.
     */
    protected abstract String getRegionChangeMessage(String enteredName, String existingRegionVersion);

    protected abstract String getDialogTitle();

    public OverwriteElementConfirmationDialog(String enteredName, RegionVersionDto enteredRegionVersion, RegionVersionDto existingRegionVersion) {
        this.enteredName = enteredName;
        this.enteredRegionVersion = enteredRegionVersion;
        this.existingRegionVersion = existingRegionVersion;
    }

    /**
     * Parameter variant: all texts come from parametrization.parameters.overwritePopup keys.
     */
    public static class OverwriteParameterConfirmationDialog extends OverwriteElementConfirmationDialog {

        public OverwriteParameterConfirmationDialog(String enteredName, RegionVersionDto enteredRegionVersion, RegionVersionDto existingParamRegionVersion) {
            super(enteredName, enteredRegionVersion, existingParamRegionVersion);
        }

        @Override
        protected String getChangeNameOnlyMessage(String enteredName) {
            return message("parametrization.parameters.overwritePopup.confirmationMessage", enteredName);
        }

        @Override
        protected String getRegionChangeMessage(String enteredName, String existingRegionVersion) {
            // The message arguments are the entered name first and the existing version text
            // second.
            return message("parametrization.parameters.overwritePopup.confirmationMessageWithRegionChange", enteredName, existingRegionVersion);
        }

        @Override
        protected String getDialogTitle() {
            return message("parametrization.parameters.overwritePopup.title");
        }
    }

    /**
     * Function variant: same structure as the parameter one, with
     * parametrization.functions.overwritePopup keys.
     */
    public static class OverwriteFunctionConfirmationDialog extends OverwriteElementConfirmationDialog {

        public OverwriteFunctionConfirmationDialog(String enteredName, RegionVersionDto enteredRegionVersion, RegionVersionDto existingFunctionRegionVersion) {
            super(enteredName, enteredRegionVersion, existingFunctionRegionVersion);
        }

        @Override
        protected String getChangeNameOnlyMessage(String enteredName) {
            return message("parametrization.functions.overwritePopup.confirmationMessage", enteredName);
        }

        @Override
        protected String getRegionChangeMessage(String enteredName, String existingRegionVersion) {
            // The message arguments are the entered name first and the existing version text
            // second.
            return message("parametrization.functions.overwritePopup.confirmationMessageWithRegionChange", enteredName, existingRegionVersion);
        }

        @Override
        protected String getDialogTitle() {
            return message("parametrization.functions.overwritePopup.title");
        }
    }

}
