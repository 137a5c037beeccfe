package pl.dormezo.mpp.ui.domain.view.collection;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.ui.Button;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;

/**
 * U12: while a row of one collection is edited, the add buttons of every section of Model > Domain configuration
 * are disabled, and enabled again when the edition ends.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class DomainCollectionButtonsTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private DomainTypeService types;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void addButtonsAreDisabledWhileARowIsEdited() {
        UiTestSupport.openAndLogIn(ctx);
        DomainTypeDto root = types.saveHeader(new DomainTypeDto("TUI_PRODUCT"), "DEFAULT");
        DomainTypeDto cover = types.saveHeader(new DomainTypeDto("TUI_COVER"), "DEFAULT");
        types.setAsRoot(root.getId(), "DEFAULT");
        for (String code : List.of("TUI_COVERS", "TUI_RISKS")) {
            DomainTypeCollectionDto collection = new DomainTypeCollectionDto(code);
            collection.setName(code);
            collection.setTypeId(root.getId());
            collection.setCollectionTypeId(cover.getId());
            collection.setMultiple(true);
            types.save(collection);
        }

        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(DomainPresentationPresenter.class));
        List<String> captions = List.of("common.add", "domain.view.collection.copyElement.button", "domain.view.collection.addFromCsv.button");
        List<Button> buttons = find(UIUtils.getMainContent(), Button.class)
                .filter(b -> captions.stream().anyMatch(c -> String.valueOf(b.getCaption()).endsWith(Messages.message(c))))
                .collect(Collectors.toList());
        assertThat(buttons).hasSize(6).allMatch(Button::isEnabled);

        buttons.get(0).click();
        assertThat(buttons).noneMatch(Button::isEnabled);
        ctx.getBean(DomainCollectionPresenter.class).editionStatus(false);
        assertThat(buttons).allMatch(Button::isEnabled);
    }
}
