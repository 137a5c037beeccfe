/*
 * Logs in, opens a work session through WorkSessionService, and shows the list by firing a show
 * event for WorkSessionListPresenter on the EventBus. The rows are read from the grid's
 * ListDataProvider, whose fetch applies the provider's current filter, so they match what the grid
 * shows after each filter change. The first test moves the begin date of the date-range filters to
 * tomorrow and then back to today. The second test opens the list with a pinned filter for another
 * user name and expects the new session to be absent.
 */
package pl.dormezo.mpp.ui.worksession;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.addon.daterangefield.DateRangeField;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.data.provider.Query;
import com.vaadin.ui.Grid;

import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Tools > List of work sessions shows the open sessions while its date-range filters are left untouched, and a
 * chosen start date still filters them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class WorkSessionsListFilterTest {

    @Autowired
    private ApplicationContext ctx;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void openSessionsAreListedAndFilteredByDate() {
        UiTestSupport.openAndLogIn(ctx);
        // The id of the session just opened, looked for in the rows below.
        int sid = ctx.getBean(WorkSessionService.class).openAndGetWorkSessionId();
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(WorkSessionListPresenter.class));
        // The show event has replaced the main content with the list view, so this cast holds.
        WorkSessionsListView view = (WorkSessionsListView) UIUtils.getMainContent();
        ListDataProvider<WorkSessionListPresenter.SessionListingDto> rows = (ListDataProvider<WorkSessionListPresenter.SessionListingDto>)
                find(view, Grid.class).findFirst().orElseThrow().getDataProvider();
        // With the date-range fields untouched, the open session is listed.
        assertThat(rows.fetch(new Query<>()).map(WorkSessionListPresenter.SessionListingDto::getId)).contains(sid);

        // Sets the same begin date on every date-range filter in the view: tomorrow leaves no row
        // at all, and today brings the new session back.
        find(view, DateRangeField.class).forEach(range -> range.getBeginDateField().setValue(LocalDate.now().plusDays(1)));
        assertThat(rows.fetch(new Query<>())).isEmpty();
        find(view, DateRangeField.class).forEach(range -> range.getBeginDateField().setValue(LocalDate.now()));
        assertThat(rows.fetch(new Query<>()).map(WorkSessionListPresenter.SessionListingDto::getId)).contains(sid);
    }

    @Test
    @SuppressWarnings("unchecked")
    void pinnedFilterKeepsItsUserName() {
        UiTestSupport.openAndLogIn(ctx);
        int sid = ctx.getBean(WorkSessionService.class).openAndGetWorkSessionId();
        ParameterFilterDto pinned = new ParameterFilterDto();
        // A filter with an empty name and empty sets, restricted only to the user name "nobody".
        pinned.setFilter(ctx.getBean(WorkSessionListPresenter.class)
                .serialize(new SessionFilter("", Set.of(), Set.of()).withUserName("nobody")));
        // The pinned filter travels as the show event's parameter, so the view opens already
        // filtered.
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(WorkSessionListPresenter.class, pinned));
        WorkSessionsListView view = (WorkSessionsListView) UIUtils.getMainContent();
        ListDataProvider<WorkSessionListPresenter.SessionListingDto> rows = (ListDataProvider<WorkSessionListPresenter.SessionListingDto>)
                find(view, Grid.class).findFirst().orElseThrow().getDataProvider();
        // The session opened by the logged-in user does not match "nobody", so it is left out.
        assertThat(rows.fetch(new Query<>()).map(WorkSessionListPresenter.SessionListingDto::getId)).doesNotContain(sid);
    }
}
