/*
 * Lays out one OrganizerComponent tile per saved filter inside a full-size panel. It shows an
 * empty-state label when there are no filters. The presenter is handed to every tile, and it later
 * calls remove to drop a single tile without rebuilding the others.
 */
package pl.dormezo.mpp.ui.organizer;

import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

import java.util.Collection;
import java.util.Comparator;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

/**
 * Dashboard: one tile per saved filter, sorted by name.
 */
class OrganizerView extends AbstractPanelView {

    private static final long serialVersionUID = 1L;

    private final CssLayout tiles = new CssLayout();

    OrganizerView(OrganizerPresenter presenter, Collection<ParameterFilterDto> filters) {
        super(Messages.message("treeMenu.tools.dashboard"));
        setSizeFull();
        tiles.addStyleName("organizer-tiles");
        tiles.setWidth(100, Unit.PERCENTAGE);
        // Names are compared ignoring case. For example, "beta", "Alpha" and "alpha2" come out as
        // Alpha, alpha2, beta.
        filters.stream()
                .sorted(Comparator.comparing(ParameterFilterDto::getName, String.CASE_INSENSITIVE_ORDER))
                .forEach(dto -> tiles.addComponent(new OrganizerComponent(presenter, dto)));
        // Checks the original collection, so the empty label appears only when no filter was
        // given.
        if (filters.isEmpty()) {
            tiles.addComponent(new Label(Messages.message("organizer.empty")));
        }
        addComponent(tiles);
    }

    /**
     * Removes just this tile from the layout. The remaining tiles keep their order.
     */
    void remove(OrganizerComponent component) {
        tiles.removeComponent(component);
    }
}
