package pl.dormezo.mpp.mp.service.worksession;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.ParameterManager;

/**
 * The first change opens the user's session, which is listed; publishing makes the
 * change current, undoing drops one change, rejecting drops the rest.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
public class WorkSessionLifecycleTest {

    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private MppFacade facade;
    @Autowired
    private ParameterManager parameters;

    /** A new parameter with one input and one output level, as the definition screen saves it. */
    public static ParameterDto parameter(String code) {
        ParameterDto p = new ParameterDto();
        p.setCode(code);
        p.setLabel(code);
        p.addInputLevel(level(new InputLevelDto(), "in"));
        p.addOutputLevel(level(new OutputLevelDto(), "out"));
        return p;
    }

    /** A new parameter with only output levels, each given as "code:type". */
    public static ParameterDto outputs(String code, String... levels) {
        ParameterDto p = new ParameterDto();
        p.setCode(code);
        p.setLabel(code);
        for (String level : levels) {
            OutputLevelDto out = new OutputLevelDto();
            out.setCode(level.split(":")[0]);
            out.setLabel(out.getCode());
            out.setType(level.split(":")[1]);
            p.addOutputLevel(out);
        }
        return p;
    }

    /** Rejects every session left open for the current user by earlier tests, so the next change opens a new one. */
    public static void closeOpenSessions(WorkSessionService sessions) {
        for (int sid; (sid = sessions.getWorkSessionId()) != -1; ) {
            sessions.rejectWorkSession(sid, "test start", "DEFAULT");
        }
    }

    private static <T extends ParameterLevelDto> T level(T level, String code) {
        level.setCode(code);
        level.setLabel(code);
        level.setType("string");
        level.setNewTmpId();
        return level;
    }

    @Test
    void firstChangeOpensSessionThenPublishAndReject() {
        closeOpenSessions(sessions);
        assertThat(sessions.getWorkSession(false)).isNull();

        parameters.createParameter(parameter("ws.published"), "DEFAULT");
        WorkSession ws = sessions.getWorkSession(false);
        assertThat(ws).isNotNull();
        assertThat(sessions.getElementsForWorkSession(ws.getId())).extracting(WorkSessionElement::getElementCode)
                .contains("ws.published");

        facade.publishWorkSession(ws.getId());
        assertThat(sessions.get(ws.getId()).getStatus()).isEqualTo(WorkSessionStatus.PUBLISHED);
        assertThat(sessions.getWorkSession(false)).isNull();
        assertThat(parameters.getCurrentParameter("ws.published", "DEFAULT").isHead()).isTrue();

        parameters.createParameter(parameter("ws.rejected"), "DEFAULT");
        parameters.createParameter(parameter("ws.undone"), "DEFAULT");
        int sid = sessions.getWorkSessionId();
        assertThat(sid).isNotEqualTo(ws.getId()).isPositive();
        assertThat(sessions.getAllWorkSessionsHeaders()).extracting(WorkSession::getId).contains(ws.getId(), sid);
        facade.revertSessionElements(sessions.getElementsForWorkSession(sid).stream()
                .filter(e -> e.getElementCode().equals("ws.undone")).toList(), "DEFAULT");
        assertThat(parameters.getCurrentParameter("ws.undone", "DEFAULT")).isNull();
        assertThat(sessions.getElementsForWorkSession(sid)).extracting(WorkSessionElement::getElementCode)
                .containsExactly("ws.rejected");
        sessions.rejectWorkSession(sid, "not wanted", "DEFAULT");
        assertThat(sessions.get(sid).getStatus()).isEqualTo(WorkSessionStatus.REJECTED);
        assertThat(parameters.getCurrentParameter("ws.rejected", "DEFAULT")).isNull();
        assertThat(parameters.getCurrentParameter("ws.published", "DEFAULT")).isNotNull();
    }
}
