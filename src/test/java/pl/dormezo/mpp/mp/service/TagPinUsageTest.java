/*
 * Runs three screen actions as admin under the "test" profile. Tags are added to and removed from
 * a parameter and a function through the category service. A saved dashboard filter is read back
 * and deleted. A global search over the basic categories is expected to find a parameter both by
 * its code and inside a function body that names it. The work session these calls open is closed
 * after each test.
 */
package pl.dormezo.mpp.mp.service;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.search.global.GlobalSearchListener;
import pl.dormezo.mpp.mp.search.global.GlobalSearcher;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil;

/** Mass set tags, pin a filter to the dashboard, find usages. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class TagPinUsageTest {

    /**
     * changeCategories takes a progress listener, so one that ignores every callback is passed.
     */
    private static final ProcessProgressListener NO_PROGRESS = new ProcessProgressListener() {
        public void setHeadTotal(int total) { }
        public void processHeadPosition(int current, String message) { }
        public void processIsFinished(String message) { }
    };

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private FunctionManager functions;
    @Autowired
    private TagService tags;
    @Autowired
    private CategoryManagementService categories;
    @Autowired
    private ParameterFilterService filters;
    @Autowired
    private GlobalSearcher searcher;
    @Autowired
    private WorkSessionService sessions;

    /**
     * Closes the session the managers opened during the test, so the next test does not start
     * inside it.
     */
    @AfterEach
    void rejectSession() {
        closeOpenSessions(sessions);
    }

    /**
     * Saves a Groovy function with one argument named "ctx" directly, without WorkSessionBinder,
     * and returns the id that createOrUpdateFunction yields.
     */
    private int function(String code, String body) {
        FunctionDto f = new FunctionDto(0, code, FunctionType.GROOVY.code());
        f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of("ctx"), body));
        return functions.createOrUpdateFunction(f, "DEFAULT");
    }

    @Test
    void massSetTagsAddsAndRemovesTags() {
        int pid = parameters.createParameter(parameter("tpu.tag.par"), "DEFAULT").getId();
        int fid = function("tpu.tag.fn", "return 1\n");
        // saveTagsIfNecessary returns the saved tags in a list; the single entry is the tag used
        // for both elements below.
        TagDto tag = tags.saveTagsIfNecessary(List.of(new TagDto("TPUTAG"))).get(0);

        // The arguments are the element type, the ids, the tags to add, the tags to remove, an
        // empty map and the listener.
        categories.changeCategories(MpElementType.PARAMETER, List.of(pid), Set.of(tag), Set.of(), Map.of(), NO_PROGRESS);
        categories.changeCategories(MpElementType.FUNCTION, List.of(fid), Set.of(tag), Set.of(), Map.of(), NO_PROGRESS);
        assertThat(parameters.getCurrentParameter("tpu.tag.par", "DEFAULT").getCategoriesNames()).contains("TPUTAG");
        assertThat(functions.getFunction(fid).getCategories()).extracting(TagDto::getName).contains("TPUTAG");

        // The current id is read again rather than reusing pid, so the removal targets whichever
        // version is current after the first change.
        pid = parameters.getCurrentParameter("tpu.tag.par", "DEFAULT").getId();
        categories.changeCategories(MpElementType.PARAMETER, List.of(pid), Set.of(), Set.of(tag), Map.of(), NO_PROGRESS);
        assertThat(parameters.getCurrentParameter("tpu.tag.par", "DEFAULT").getCategoriesNames()).doesNotContain("TPUTAG");
    }

    @Test
    void pinnedFilterIsListedAndDeleted() {
        ParameterFilterDto dto = new ParameterFilterDto();
        dto.setName("tpu pin");
        // The filter is stored as a JSON string, and the assertion below expects it back character
        // for character.
        dto.setFilter("{\"code\":\"tpu\"}");
        Integer id = filters.save(dto);
        assertThat(filters.getAllFilters()).filteredOn(f -> id.equals(f.getId()))
                .singleElement().satisfies(f -> assertThat(f.getFilter()).isEqualTo("{\"code\":\"tpu\"}"));
        // delete is given the DTO carrying the id that save returned.
        dto.setId(id);
        filters.delete(dto);
        assertThat(filters.getAllFilters()).noneMatch(f -> id.equals(f.getId()));
    }

    @Test
    void findUsagesFindsParameterInFunctionBody() throws Exception {
        parameters.createParameter(parameter("tpu.use.par"), "DEFAULT");
        function("tpu.use.fn", "return ctx.param('tpu.use.par')\n");
        GlobalSearchConfiguration config = new GlobalSearchConfiguration("tpu.use.par");
        config.setLikeSearch(true);
        // Every basic category is enabled, so the search covers both parameter codes and function
        // bodies.
        GlobalSearchUtil.BASIC_CONFIGURATION_MAPPING.forEach(config::addCategoryConfiguration);
        // search completes through a future, so its callbacks need not run on the test thread and
        // go into a thread-safe list.
        List<GlobalSearchEntry> found = new CopyOnWriteArrayList<>();
        searcher.search(1, config, new GlobalSearchListener() {
            public void entryFound(GlobalSearchEntry entry) { found.add(entry); }
            public void categorySearchEnded(int id, GlobalSearchCategory category, int count) { }
            public void categorySearchReachedLimit(int id, GlobalSearchCategory category, int limit) { }
            // An error adds null to the list, so doesNotContainNull below fails the test on any
            // category or global error.
            public void categorySearchError(int id, GlobalSearchCategory category, String error) { found.add(null); }
            public void globalSearchEnded(int id) { }
            public void globalSearchError(String error) { found.add(null); }
        }, "DEFAULT").get(60, TimeUnit.SECONDS);
        assertThat(found).doesNotContainNull()
                .anyMatch(e -> e.getElement() == GlobalSearchElement.FUNCTION_BODY)
                .anyMatch(e -> e.getElement() == GlobalSearchElement.PARAMETER_CODE);
    }
}
