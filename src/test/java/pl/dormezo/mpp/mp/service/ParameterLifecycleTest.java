/*
 * Walks a parameter through the calls the parameter screens make, as admin under the "test"
 * profile. Rows are added inside a bound work session through the crud service and read back as
 * their first two cells. The first test publishes the session twice: after each publish, beginEdit
 * or fetchFromHistory yields a new parameter id that takes the edits, while the earlier id keeps
 * its rows. The second test renames, clones and deletes, checking each step through
 * getCurrentParameter and the rows.
 */
package pl.dormezo.mpp.mp.service;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Create a parameter, edit its matrix (also after publishing), find it in the list,
 * restore an old version, rename, clone and delete it, as the parameter screens call the services.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class ParameterLifecycleTest {

    private static final String P = "DEFAULT";
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private MpService mpService;
    @Autowired
    private WorkSessionBinder binder;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private MppFacade facade;

    /**
     * Adds one row to the parameter's matrix inside a bound session and returns the new row's id,
     * used later to update or delete that row.
     */
    private int addRow(int pid, String... row) {
        return binder.computeWithBoundSession(false, () -> crud.addRow(new ParameterEntryDto(pid, row)));
    }

    private List<List<String>> rows(int pid) {
        // Reads at most the first 50 rows and keeps the first two cells of each, so the
        // comparisons see only the input and output values.
        return mpService.find(pid, new MatrixFilter(), new OffsetPageRequest(0, 50)).stream().map(e -> Arrays.asList(e.getRow()).subList(0, 2)).toList();
    }

    @Test
    void matrixIsEditedBeforeAndAfterPublishAndRestoredFromHistory() {
        // Open sessions are closed first, so the later publishes cover only what this test did.
        closeOpenSessions(sessions);
        ParameterDto p = parameters.createParameter(parameter("par.rows"), P);
        int first = addRow(p.getId(), "a", "1");
        int second = addRow(p.getId(), "b", "2");
        // Columns are counted from 1 here: row ["a", "1"] with column 2 set to "10" becomes ["a",
        // "10"], as the assertion below shows.
        crud.updateCell(p.getId(), first, 2, null, "10");
        crud.deleteRow(p.getId(), second);
        assertThat(rows(p.getId())).containsExactly(List.of("a", "10"));
        assertThat(mpService.countParameters(new ParamFilter("par.rows"), P)).isEqualTo(1);
        assertThat(mpService.findParameters(new ParamFilter("par.rows"), new OffsetPageRequest(0, 10), P))
                .extracting(ParameterDto::getCode).containsExactly("par.rows");

        facade.publishWorkSession(sessions.getWorkSessionId());
        // Editing after a publish gives a new parameter id; the row added to it is not seen under
        // the published id, which keeps only ["a", "10"].
        ParameterDto edited = parameters.beginEdit("par.rows", false, P);
        assertThat(edited.getId()).isNotEqualTo(p.getId());
        addRow(edited.getId(), "c", "3");
        assertThat(rows(edited.getId())).containsExactlyInAnyOrder(List.of("a", "10"), List.of("c", "3"));
        assertThat(rows(p.getId())).containsExactly(List.of("a", "10"));

        facade.publishWorkSession(sessions.getWorkSessionId());
        // The first version's id is fetched from history after the second publish; the restored
        // parameter has only the first version's row and becomes the current one under the code.
        ParameterDto restored = parameters.fetchFromHistory(p.getId(), null, P);
        assertThat(rows(restored.getId())).containsExactly(List.of("a", "10"));
        assertThat(parameters.getCurrentParameter("par.rows", P).getId()).isEqualTo(restored.getId());
    }

    @Test
    void parameterIsRenamedClonedAndDeleted() {
        ParameterDto p = parameters.createParameter(parameter("par.old"), P);
        addRow(p.getId(), "x", "1");
        // After the rename the old code has no current parameter, and the row ["x", "1"] moves
        // with it to the new code.
        ParameterDto renamed = parameters.changeCode("par.old", "par.new", null, P);
        assertThat(parameters.getCurrentParameter("par.old", P)).isNull();
        assertThat(rows(renamed.getId())).containsExactly(List.of("x", "1"));

        // The clone starts as a copy of the renamed DTO, with a new code and id 0; cloneParameter
        // also gets the source, and the clone comes back with the source's rows.
        ParameterDto clone = renamed.copy();
        clone.setCode("par.clone");
        clone.setId(0);
        ParameterDto cloned = parameters.cloneParameter(clone, renamed, null, P);
        assertThat(rows(cloned.getId())).containsExactly(List.of("x", "1"));

        // Deleting the clone leaves the renamed source current.
        parameters.markParameterToDelete(cloned.getId(), P);
        assertThat(parameters.getCurrentParameter("par.clone", P)).isNull();
        assertThat(parameters.getCurrentParameter("par.new", P)).isNotNull();
    }
}
