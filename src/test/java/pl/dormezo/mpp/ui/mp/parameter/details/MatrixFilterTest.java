/*
 * Checks that text typed into a matrix column filter narrows the rows that EntryDataProvider
 * counts. A parameter made by the shared helper is created in the DEFAULT group. Three rows are
 * then added inside a bound work session. Rows are counted with one or two filters, each built the
 * way the grid's text field builds it. After each test any open work session is closed.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import com.vaadin.ui.TextField;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.filter.component.FilterComponentFactory;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.parameter.slave.ParameterLevelsUtil;

/** Text typed in a column filter of a parameter's matrix keeps the rows whose cell matches it. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class MatrixFilterTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private WorkSessionBinder binder;
    @Autowired
    private EntryDataProvider entries;
    @Autowired
    private WorkSessionService sessions;

    @AfterEach
    void reject() {
        closeOpenSessions(sessions);
    }

    /** The filter that the matrix grid's text filter field of the level gives for the typed text. */
    private static PropertyFilterable<?> typed(String level, boolean input, String text) {
        // The column id is the level's unique code, which depends on both the level code and the
        // input flag, so "in" needs true and "out" needs false.
        var filter = FilterComponentFactory.create(new FilterConfiguration.Builder()
                .columnId(ParameterLevelsUtil.getUniqueLevelCode(level, input)).create());
        ((TextField) filter.getComponent()).setValue(text);
        return filter.getFilter();
    }

    @Test
    void columnFiltersKeepMatchingRows() {
        ParameterDto p = parameters.createParameter(parameter("mxf.par"), "DEFAULT");
        // Each row gives the input cell and then the output cell, matching the in and out levels
        // that the filters below name.
        for (String[] row : new String[][] {{"car", "1"}, {"home", "2"}, {"caravan", "3"}}) {
            // Each row is added inside a work session bound by the binder.
            binder.computeWithBoundSession(false, () -> crud.addRow(new ParameterEntryDto(p.getId(), row)));
        }
        EntryDataProvider.ParameterInfo info = new EntryDataProvider.ParameterInfo(p.getId(), p.getAllLevels());
        // The match is by containment: "car" keeps the rows car and caravan but not home, so the
        // count is 2.
        assertThat(entries.count(info, List.of(typed("in", true, "car")))).isEqualTo(2);
        // Output "2" keeps only the home row.
        assertThat(entries.count(info, List.of(typed("out", false, "2")))).isEqualTo(1);
        // Filters combine as AND: "car" keeps car and caravan, output "3" keeps only caravan, so
        // the count is 1.
        assertThat(entries.count(info, List.of(typed("in", true, "car"), typed("out", false, "3")))).isEqualTo(1);
    }
}
