/*
 * UI test of the config params screen. It logs in, saves three params "t.a", "t.b" and "t.c"
 * through the presenter in one call, and shows the screen through an event. It then finds the grid
 * in the main content and checks its columns 3 to 5 for every row. Next it switches the grid mode,
 * clicks row "t.b"'s delete button in column 6, confirms, saves and confirms again. The class has
 * no @WithUserDetails, so the user comes from the login inside openAndLogIn.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Of three parameters saved together, the one deleted in the grid goes and the other two stay; the grid shows
 * when and by whom each was made and changed.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ConfigParamsScreenTest {

    @Autowired
    private ApplicationContext ctx;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void deletingOneRowKeepsTheOthers() {
        UI ui = UiTestSupport.openAndLogIn(ctx);
        ConfigParamsPresenter presenter = ctx.getBean(ConfigParamsPresenter.class);
        // Each code gets the prefix "t." and the bare letter as its value; for example "a" becomes
        // code "t.a" with value "a".
        presenter.save(Stream.of("a", "b", "c").map(ConfigParamsScreenTest::param).toList());
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(ConfigParamsPresenter.class));
        ConfigParamsGrid grid = find(UIUtils.getMainContent(), ConfigParamsGrid.class).findFirst().orElseThrow();
        // The items are copied into a list, so the rows stay at hand while the grid changes.
        List<ConfigParamsGridDto> rows = new ArrayList<>(((ListDataProvider<ConfigParamsGridDto>) grid.getDataProvider()).getItems());
        // Columns are taken by index; for every row, columns 3, 4 and 5 must all be filled and one
        // of them must be "admin".
        assertThat(rows).allSatisfy(r -> assertThat(Stream.of(3, 4, 5).<Object>map(i -> grid.getColumns().get(i).getValueProvider().apply(r)))
                .doesNotContainNull().contains("admin"));

        grid.changeMode(false, false);
        // the browser asks for every row's cells
        rows.forEach(r -> grid.getColumns().get(0).getValueProvider().apply(r));
        // Row "t.b" is the one to delete; "t.a" and "t.c" must stay.
        ConfigParamsGridDto b = rows.stream().filter(r -> r.getParamCode().equals("t.b")).findFirst().orElseThrow();
        ((Button) grid.getColumns().get(6).getValueProvider().apply(b)).click();
        // Both the delete click and save open a confirm dialog, so each is followed by accept.
        accept(ui);
        grid.save();
        accept(ui);

        // containsExactlyInAnyOrder means the test expects no other config params to be stored.
        assertThat(presenter.getAllConfigParams()).extracting(ConfigParamsDto::getParamCode).containsExactlyInAnyOrder("t.a", "t.c");
    }

    private static ConfigParamsDto param(String code) {
        ConfigParamsDto dto = new ConfigParamsDto();
        dto.setArea("test");
        dto.setParamCode("t." + code);
        dto.setParamValue(code);
        return dto;
    }

    private static void accept(UI ui) {
        // This accepts the first ConfirmDialogBox among the UI's windows and throws if none is
        // open.
        ui.getWindows().stream().filter(ConfirmDialogBox.class::isInstance).map(ConfirmDialogBox.class::cast).findFirst().orElseThrow().accept();
    }
}
