/*
 * Builds a node caption from the DTO code and/or name as the filter flags choose, joining both
 * with " - " (for example "X1 - Foo"); with both flags off the caption is empty.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;

class NodeCaptionResolver {

    private NodeCaptionResolver() {
        throw new UnsupportedOperationException();
    }

    static String getCaption(DomainTreeElementDto dto, DomainFilter filter) {
        StringBuilder result = new StringBuilder();
        if (filter.isWithCode()) {
            result.append(dto.getCode());
        }
        if (filter.isWithName()) {
            if (result.length() > 0) {
                result.append(" - ");
            }
            result.append(dto.getName());
        }
        return result.toString();
    }


}
