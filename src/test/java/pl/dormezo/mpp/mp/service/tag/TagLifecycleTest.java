package pl.dormezo.mpp.mp.service.tag;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;

/**
 * A tag is added, linked to a parameter (and then in use), and an unused tag removed; the details'
 * go-to buttons show their own tooltip when the user may use them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class TagLifecycleTest {

    @Autowired
    private TagService tags;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpService mpService;
    @Autowired
    private MppFacade facade;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private TagAuthFacade tagAuth;

    @Test
    void tagIsAddedLinkedAndRemoved() {
        closeOpenSessions(sessions);
        tags.add(new TagDto("TAG.USED"));
        tags.add(new TagDto("TAG.FREE"));
        TagDto used = tags.get("TAG.USED").orElseThrow();
        ParameterDto p = parameter("tag.par");
        p.addCategory(used);
        parameters.createParameter(p, "DEFAULT");

        ParamFilter filter = new ParamFilter();
        filter.withCategories("TAG.USED");
        filter.setStrictTagNameMode(true);
        assertThat(mpService.findParameters(filter, PageRequest.of(0, 10), "DEFAULT")).extracting(ParameterDto::getCode)
                .containsExactly("tag.par");
        // in use once published
        facade.publishWorkSession(sessions.getWorkSessionId());
        assertThat(tags.isTagNotUsed(used.getId())).isFalse();

        int free = tags.get("TAG.FREE").orElseThrow().getId();
        assertThat(tags.isTagNotUsed(free)).isTrue();
        tags.remove(free);
        assertThat(tags.getAllActiveTags()).extracting(TagDto::getName).contains("TAG.USED").doesNotContain("TAG.FREE");
    }

    @Test
    void writerMissesNoRightOnUntaggedElements() {
        assertThat(tagAuth.getUserMissingRightsToModifyParameter(parameter("untagged.par"))).isEmpty();
        assertThat(tagAuth.getUserMissingRightsToModifyFunction(new FunctionDto())).isEmpty();
    }

    @Test
    void goToButtonsShowTheirTooltipWhenEnabled() {
        assertThat(PanelButtons.createGoToFunctionsButton(e -> { }, true, "to functions").getDescription()).isEqualTo("to functions");
        assertThat(PanelButtons.createGoToParametersButton(e -> { }, false, "to parameters").getDescription())
                .isEqualTo(Messages.message("common.systemRightRequired"));
    }
}
