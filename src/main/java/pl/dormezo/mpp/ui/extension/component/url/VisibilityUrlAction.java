package pl.dormezo.mpp.ui.extension.component.url;

import lombok.EqualsAndHashCode;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

/**
 * Action asked for the visibility of column buttons. Its response is always parsed, so only the
 * method and URL need to be configured, and it cannot redirect.
 */
@EqualsAndHashCode(callSuper = true)
public class VisibilityUrlAction extends UrlAction {

    public VisibilityUrlAction() {
        resolveProperty(RESPONSE_PROPERTY, UrlResponseAction.PARSE.name());
    }

    @Override
    public ValidationResult validate() {
        ValidationResult result = super.validate();
        if (!isRedirect()) {
            return result;
        }
        return result.isOk() ? ValidationResult.createErrorResult().withMessage("visibility action can't redirect")
                : result.withMessage("visibility action can't redirect");
    }
}
