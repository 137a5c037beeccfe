/*
 * Checks the Parametrization > Functions filters against real services, running as the admin user.
 * Functions are created through FunctionManager in the DEFAULT group and fetched back through
 * FunctionDataProvider. The filters are built exactly as the grid's text fields build them. Tag
 * filtering is checked without storage: typed filters become a FunctionFilter, which is asked to
 * accept unsaved DTOs. A third test drives the listing's filter bar directly and records the
 * change events it emits. After each test any open work session is closed through the shared
 * helper.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;

import com.vaadin.ui.TextField;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.filter.component.FilterComponentFactory;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup.FilterChangeEvent;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * Text typed in a column filter of Parametrization > Functions keeps the functions it names; a tag text
 * filter still includes and excludes ("-tag") tags.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class FunctionListFilterTest {

    @Autowired
    private FunctionManager functions;
    @Autowired
    private FunctionDataProvider provider;
    @Autowired
    private WorkSessionService sessions;

    @AfterEach
    void reject() {
        closeOpenSessions(sessions);
    }

    /** The filter that the grid's text filter field gives for the typed text. */
    private static PropertyFilterable<?> typed(String column, String text) {
        // The configuration carries only the column id, and the factory picks the component, which
        // this helper expects to be a TextField. The filter is read only after the value is set,
        // so it reflects the typed text.
        var filter = FilterComponentFactory.create(new FilterConfiguration.Builder().columnId(column).create());
        ((TextField) filter.getComponent()).setValue(text);
        return filter.getFilter();
    }

    private static FunctionDto function(String code, FunctionType type, String tag) {
        FunctionDto f = new FunctionDto(0, code, type.code());
        // The body comes from FunctionFactory for the given type, with a single argument named
        // ctx, so the implementation matches the declared type.
        f.setImpl(FunctionFactory.createFunctionBody(type, List.of("ctx"), "return 1\n"));
        // A null tag leaves the function untagged, which is how the plain functions in these tests
        // are made.
        if (tag != null) {
            f.addTag(new TagDto(tag));
        }
        return f;
    }

    @Test
    void typeFilterKeepsFunctionsOfThatType() {
        functions.createOrUpdateFunction(function("flt.groovy", FunctionType.GROOVY, null), "DEFAULT");
        functions.createOrUpdateFunction(function("flt.rhino", FunctionType.RHINO, null), "DEFAULT");
        // Both filters apply together: "flt." in the name column narrows the listing to the two
        // functions made here, and the type column keeps one of them. For "rhino" only flt.rhino
        // may come back, and containsExactly also rules out any other function whose name matches
        // "flt.".
        for (String type : List.of("rhino", "groovy")) {
            assertThat(provider.fetch(0, 10, List.of(), List.of(typed("name", "flt."), typed("type", type)), "DEFAULT"))
                    .extracting(FunctionListingDto::getCode).containsExactly("flt." + type);
        }
    }

    @Test
    void tagTextFilterIncludesAndExcludes() {
        FunctionDto tagged = function("flt.tagged", FunctionType.GROOVY, "FLTTAG");
        FunctionDto plain = function("flt.plain", FunctionType.GROOVY, null);
        // The text is typed in lower case while the tag is stored as FLTTAG, so the match must
        // ignore case; a leading minus turns the same text into an exclusion.
        FunctionFilter with = ParamFunctionFilterBuilder.buildFunctionFilter(List.of(typed("categories", "flttag")));
        FunctionFilter without = ParamFunctionFilterBuilder.buildFunctionFilter(List.of(typed("categories", "-flttag")));
        // In order, the filter built from "flttag" accepts only the tagged function and the one
        // built from "-flttag" accepts only the plain one, giving true, false, false, true.
        assertThat(List.of(with.accept(tagged), with.accept(plain), without.accept(tagged), without.accept(plain)))
                .containsExactly(true, false, false, true);
    }

    @Test
    void resetAfterRestoredFilterDropsPublishedDate() {
        List<FilterChangeEvent> events = new ArrayList<>();
        var bar = new FunctionListingFilterComponent(events::add, null);
        ManyParamFunFilter restored = new ManyParamFunFilter(null);
        restored.setDateFrom(LocalDate.of(2024, 3, 1));
        // Restoring a filter with a start date fills the bar's date field; the events from that
        // restore are cleared so only those from the reset are checked.
        bar.updateFilter(restored);
        events.clear();

        bar.clearFilters();

        // The reset must name the date field's id updateDateFrom among the filter ids it reports
        // as cleared.
        assertThat(events).flatExtracting(FilterChangeEvent::getClearedFilterIds).contains("updateDateFrom");
    }
}
