/*
 * Picks a grid row style for a parametrization listing entry from its id and head flag.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.ui.StyleGenerator;

import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

public class ParametrizationStyleGenerator<T extends ParametrizationListingDto> implements StyleGenerator<T> {

    private static final long serialVersionUID = 6352969089242698859L;

    @Override
    public String apply(T dto) {
        int id = dto.getId();
        boolean head = dto.isHead();
        // A non-positive id wins over head. Id 0 gives NEW, id 5 with head false gives MODIFIED,
        // and id 5 with head true gets no extra style (null).
        if (id <= 0) {
            return HyperonGrid.StateStyle.NEW.getStyle();
        } else if (!head) {
            return HyperonGrid.StateStyle.MODIFIED.getStyle();
        }
        return null;
    }

}
