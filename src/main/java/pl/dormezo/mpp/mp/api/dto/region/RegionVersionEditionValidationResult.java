/*
 * Wraps a list of names whose edition is disabled: valid when the list is empty, otherwise
 * rendered as a localized HTML error line.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import pl.dormezo.mpp.utils.Messages;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RegionVersionEditionValidationResult {

    private List<String> editionDisabled;

    public RegionVersionEditionValidationResult(List<String> editionDisabled) {
        this.editionDisabled = editionDisabled;
    }

    public boolean isValid() {
        // Needs a non-null list, while getHtmlError returns an empty string for a null or empty
        // one.
        return editionDisabled.isEmpty();
    }

    public String getHtmlError() {
        StringBuilder buffer = new StringBuilder();
        if (CollectionUtils.isNotEmpty(editionDisabled)) {
            // The list's toString form, such as "[A, B]", fills the message argument, and the br
            // tag ends the HTML line.
            buffer.append(Messages.message("region.validation.editionBlocked", new Object[]{editionDisabled.toString()}));
            buffer.append("<br>");
        }
        return buffer.toString();
    }

    public List<String> getEditionDisabled() {
        // A read-only view: callers cannot modify it, but changes to the underlying list still
        // show through.
        return Collections.unmodifiableList(editionDisabled);
    }
}
