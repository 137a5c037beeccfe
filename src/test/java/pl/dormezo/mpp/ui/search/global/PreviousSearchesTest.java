/*
 * Tests the global search history against a logged-in UI. The first test writes two entries
 * straight into GlobalSearchHistory for admin and shows the global search screen. It opens the
 * previous-searches popup through its button, then simulates a click on one row by calling the
 * grid's item-click listeners. The popup must close and the view must take the clicked phrase. The
 * second test starts a search with no categories and puts a finding into the presenter's data
 * provider by hand. It then ends job 1 and checks that the history stored exactly that finding.
 */
package pl.dormezo.mpp.ui.search.global;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.UI;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.search.global.component.HistoricSearchesPopUp;

/**
 * Global search > Previous searches lists the user's past searches and reopens the one clicked.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class PreviousSearchesTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private GlobalSearchHistory history;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void previousSearchIsListedAndReopened() {
        UI ui = UiTestSupport.openAndLogIn(ctx);
        // what the presenter saves when a search ends (its worker thread touches the UI unlocked, which tests assert against)
        for (String phrase : List.of("tui.hist.one", "tui.hist.two")) {
            // Each entry records a single category, parameters, searched by parameter code.
            CategoryConfiguration parameter = new CategoryConfiguration();
            parameter.addSearchElement(GlobalSearchElement.PARAMETER_CODE);
            // Stored under the login admin, the same login that the presenter's history and the
            // later lookup read back.
            history.addToHistory("admin", new HistoricGlobalSearchDto.HistoricBuilder().searchPhrase(phrase).likeSearch(true)
                    .categoriesConfiguration(Map.of(GlobalSearchCategory.PARAMETER, parameter)).searchDate(new Date())
                    .entries(List.of()).jobStatuses(new EnumMap<>(GlobalSearchCategory.class)).build());
        }
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(GlobalSearchPresenter.class));
        GlobalSearchView view = (GlobalSearchView) UIUtils.getMainContent();

        // The button is matched by the end of its caption, so text may precede the message;
        // String.valueOf keeps a null caption from throwing.
        find(view, Button.class).filter(b -> String.valueOf(b.getCaption()).endsWith(Messages.message("global.search.show.previous.finding")))
                .findFirst().orElseThrow().click();
        // Among the open windows the popup is picked by its type.
        HistoricSearchesPopUp popup = (HistoricSearchesPopUp) ui.getWindows().stream().filter(HistoricSearchesPopUp.class::isInstance)
                .findFirst().orElseThrow();
        Grid<HistoricGlobalSearchDto> grid = find(popup, Grid.class).findFirst().orElseThrow();
        // The item comes from the presenter's own history list, so it is the object the grid holds
        // rather than the DTO built above.
        HistoricGlobalSearchDto first = ctx.getBean(GlobalSearchPresenter.class).getHistoricSearches().stream()
                .filter(h -> h.getSearchPhrase().equals("tui.hist.one")).findFirst().orElseThrow();
        // Instead of a browser click, each registered item-click listener receives a synthetic
        // event for that item, with a null column and row index 0.
        grid.getListeners(Grid.ItemClick.class).forEach(l -> ((ItemClickListener<HistoricGlobalSearchDto>) l)
                .itemClick(new Grid.ItemClick<>(grid, null, first, new MouseEventDetails(), 0)));
        // The click must close the popup and put the clicked phrase back into the view.
        assertThat(ui.getWindows()).doesNotContain(popup);
        assertThat(view.getSearchPhrase()).isEqualTo("tui.hist.one");
    }

    @Test
    void endedSearchIsSavedWithItsFindings() {
        UiTestSupport.openAndLogIn(ctx);
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(GlobalSearchPresenter.class));
        GlobalSearchPresenter presenter = ctx.getBean(GlobalSearchPresenter.class);
        // no category is checked, so no worker starts; the UI's first search job has id 1
        presenter.search("tui.hist.found", true, Map.of(), new HashMap<>());
        // A parameter finding with code tui.found, matched by parameter code.
        GlobalSearchEntryDto found = new GlobalSearchEntryDto(GlobalSearchCategory.PARAMETER, GlobalSearchElement.PARAMETER_CODE,
                new GlobalSearchEntryDto.EntryNameWrapper("tui.found", GlobalSearchElement.PARAMETER_CODE), 1, "tui.found");
        // The finding is put straight into the data provider's items, the collection the ended
        // search is saved from.
        presenter.getDataProvider().getItems().add(found);

        // the job ends while a request of this session holds its lock
        presenter.globalSearchEnded(1);
        // The first history entry returned for admin must hold exactly that finding.
        assertThat(history.getHistoricEntries("admin").iterator().next().getEntries()).containsExactly(found);
    }
}
