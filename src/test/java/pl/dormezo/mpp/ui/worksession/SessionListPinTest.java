/*
 * Logs in as admin and serialises a SessionFilter with a start-from and end-to date through
 * WorkSessionListPresenter. It then passes that filter to
 * ToDashboardWindow.processDashboardNewElement, which opens a naming window. A blank name is
 * rejected with a notification, while a real name closes the window and stores the filter. The
 * test then finds the stored filter by name and deserialises it with FilterSerializator to check
 * that both dates came through unchanged.
 */
package pl.dormezo.mpp.ui.worksession;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.util.ui.popup.ToDashboardWindow;

/**
 * The work-sessions list filter, dates included, is pinned to the dashboard under the name given in the
 * "Add to dashboard" window, which asks for a name first.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SessionListPinTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private FilterSerializator serializator;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void filterWithDatesIsPinnedUnderTheGivenName() {
        UI ui = UiTestSupport.openAndLogIn(ctx);
        WorkSessionListPresenter presenter = ctx.getBean(WorkSessionListPresenter.class);
        LocalDate from = LocalDate.of(2026, 1, 1);
        LocalDate to = LocalDate.of(2026, 12, 31);
        ParameterFilterDto dto = new ParameterFilterDto();
        // The filter spans all of 2026: start from 1 January, end to 31 December.
        dto.setFilter(presenter.serialize(new SessionFilter("pin", null, null).withStartDateFrom(from).withEndDateTo(to)));
        ToDashboardWindow.processDashboardNewElement(new OrganizerParameter(dto, presenter.getParameterFilterService()));
        // Takes the first window of the UI, expecting the naming window to be the only one open.
        Window window = ui.getWindows().iterator().next();
        TextField name = find(window, TextField.class).findFirst().orElseThrow();
        // The accept button is found by its message caption, so the test follows the message
        // bundle.
        Button accept = find(window, Button.class).filter(b -> Messages.message("common.accept").equals(b.getCaption())).findFirst().orElseThrow();

        // A single space counts as no name: the window shows only the notNull message for the name
        // column and stays open.
        name.setValue(" ");
        accept.click();
        assertThat(ui.getExtensions()).filteredOn(Notification.class::isInstance).extracting(n -> ((Notification) n).getCaption())
                .containsExactly(Messages.message("common.notNull", Messages.message("common.column.name")));
        name.setValue("sessions 2026");
        accept.click();
        // A valid name closes the window, which is where the filter gets stored.
        assertThat(ui.getWindows()).isEmpty();

        ParameterFilterDto pinned = presenter.getParameterFilterService().getAllFilters().stream()
                .filter(f -> "sessions 2026".equals(f.getName())).findFirst().orElseThrow();
        SessionFilter back = serializator.deserializeSession(pinned.getFilter()).getSessionFilter();
        assertThat(back.getStartDateFrom()).isEqualTo(from);
        assertThat(back.getEndDateTo()).isEqualTo(to);
    }
}
