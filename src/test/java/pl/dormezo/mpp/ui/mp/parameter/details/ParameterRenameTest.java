/*
 * Drives Parameter > More > Rename through the UI. The rename helper shows a parameter's details
 * screen through the event bus and opens the edit-code dialog. It fills the new value, accepts,
 * and polls ParameterManager until the new code resolves. The test renames a freshly created
 * parameter twice. It compares the work-session group recorded for its code after the first rename
 * with the group after the second. Cleanup closes open work sessions first and then tears down the
 * UI.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Parameter > More > Rename renames the parameter; one created in the same session keeps its session group.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ParameterRenameTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private WorkSessionService sessions;

    @AfterEach
    void leaveUi() {
        closeOpenSessions(sessions);
        UiTestSupport.close();
    }

    private Integer groupOf(String code) {
        // Reads the current work session's elements and returns the group id of the first element
        // with the given code, or null when none has it.
        return sessions.getElementsForWorkSession(sessions.getWorkSessionId()).stream()
                .filter(e -> e.getElementCode().equals(code)).findFirst().map(WorkSessionElement::getGroupId).orElse(null);
    }

    /** Opens the parameter's screen, renames it in its Rename dialog and waits for the new code to appear. */
    private ParameterDto rename(UI ui, ParameterDto p, String to) throws InterruptedException {
        // Shows the details presenter for this parameter; the view is then read back as the main
        // content.
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
                new OpenElementDto(p.getId(), p.getCode(), p.getId())));
        ((ParameterDetailsView) UIUtils.getMainContent()).showEditCodeDialog();
        // The first open window is taken to be the Rename dialog, so any other window left open
        // could be picked instead.
        Window dialog = ui.getWindows().iterator().next();
        find(dialog, TextField.class).filter(t -> Messages.message("common.newValue").equals(t.getCaption()))
                .findFirst().orElseThrow().setValue(to);
        find(dialog, Button.class).filter(b -> Messages.message("common.accept").equals(b.getCaption())).findFirst().orElseThrow().click();
        // Polls every 100 ms, up to 100 times (about 10 seconds); if the code still does not
        // resolve, the last lookup returns null and the caller's assertion fails.
        for (int i = 0; i < 100 && parameters.getCurrentParameter(to, "DEFAULT") == null; i++) {
            Thread.sleep(100);
        }
        return parameters.getCurrentParameter(to, "DEFAULT");
    }

    @Test
    void renameLandsAndKeepsTheSessionGroup() throws Exception {
        UI ui = UiTestSupport.openAndLogIn(ctx);
        ParameterDto renamed = rename(ui, parameters.createParameter(parameter("ren.src"), "DEFAULT"), "ren.mid");
        assertThat(renamed).isNotNull();
        // The old code must no longer resolve once the parameter carries its new one.
        assertThat(parameters.getCurrentParameter("ren.src", "DEFAULT")).isNull();
        // The group is read after the first rename, so the second rename must carry it over to the
        // new code.
        Integer group = groupOf("ren.mid");
        assertThat(rename(ui, renamed, "ren.dst")).isNotNull();
        // isNotNull guards against both lookups being null, which would otherwise pass as equal.
        assertThat(group).isNotNull().isEqualTo(groupOf("ren.dst"));
    }
}
