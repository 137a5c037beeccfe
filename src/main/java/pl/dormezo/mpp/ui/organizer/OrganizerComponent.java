/*
 * Builds one dashboard tile for a saved filter. Clicking the name link hands the filter to the
 * presenter's goTo, and the remove button hands it to the presenter's remove along with this tile.
 * The filter's title is shown as the link's tooltip, and its description appears as a label.
 */
package pl.dormezo.mpp.ui.organizer;

import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

/**
 * Tile of one saved filter: its name opens what it points to, the cross removes it.
 */
public class OrganizerComponent extends CssLayout {

    private static final long serialVersionUID = 1L;

    OrganizerComponent(OrganizerPresenter presenter, ParameterFilterDto dto) {
        addStyleName("organizer-component");
        Button open = Buttons.linkButton(dto.getName());
        open.setDescription(dto.getTitle());
        open.addClickListener(event -> presenter.goTo(dto));
        Button remove = Buttons.removeInTableBtn();
        // Passes this tile as well as the filter, matching the component that OrganizerView.remove
        // takes out of the tile layout.
        remove.addClickListener(event -> presenter.remove(dto, this));
        addComponents(open, remove, new Label(dto.getDescription()));
    }
}
