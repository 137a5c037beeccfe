/*
 * Builds the sort configuration panel over a mocked details view. Its parameter has three output
 * levels a, b and c, and two sorting rows start on a and b. The test pulls each row's level combo
 * box out of the grid's first column and listens on the second row's data provider. Choosing c in
 * the first row must refresh the second row, so that its offered levels can be recomputed.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.ui.mp.parameter.details.SortConfigurationPopupComponent.SortingMethod;

/** The sort popup offers each output level to one row only. */
class SortConfigurationPopupTest {

    @Test
    @SuppressWarnings("unchecked")
    void levelCodeChangedInOneRowIsRefreshedInTheOthers() {
        ParameterDto parameter = new ParameterDto();
        for (String code : List.of("a", "b", "c")) {
            parameter.addOutputLevel(new OutputLevelDto.Builder(0, code, code, "string", null).build());
        }
        ParameterDetailsView view = mock(ParameterDetailsView.class);
        // Only getParameter is stubbed; it is where the panel gets the output levels.
        when(view.getParameter()).thenReturn(parameter);
        List<SortingMethod> methods = new ArrayList<>(List.of(new SortingMethod("a"), new SortingMethod("b")));
        Grid<SortingMethod> grid = find(new SortConfigurationPopupComponent(view, methods).buildSortingPanelConfigurator(), Grid.class)
                .findFirst().orElseThrow();
        // each row's editors, built column by column as the grid renders them
        List<ComboBox<String>> levelCombos = new ArrayList<>();
        for (SortingMethod method : methods) {
            // The value provider is applied to each row as the grid would when rendering; column 0
            // is expected to hold the level combo box, and the cast fails if it does not.
            levelCombos.add((ComboBox<String>) grid.getColumns().stream().map(column -> column.getValueProvider().apply(method)).toList().get(0));
        }
        ComboBox<String> first = levelCombos.get(0);
        ComboBox<String> second = levelCombos.get(1);
        AtomicBoolean refreshed = new AtomicBoolean();
        // The listener records any refresh of the second row's items, and it has to be attached
        // before the first row changes.
        second.getDataProvider().addDataProviderListener(event -> refreshed.set(true));

        first.setValue("c");

        assertThat(refreshed).isTrue();
    }
}
