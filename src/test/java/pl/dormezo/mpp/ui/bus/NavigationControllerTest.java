/*
 * Opens a logged-in UI and moves through it with menu commands, the previous button, a breadcrumb
 * and a show event on the EventBus, reading the current view name from UiTestSupport.view after
 * each step. Two helpers find components by searching the UI tree. menu runs a second-level menu
 * item's command, chosen by its localized text. crumbs lists the buttons of the first Breadcrumbs
 * component.
 */
package pl.dormezo.mpp.ui.bus;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;
import static pl.dormezo.mpp.ui.UiTestSupport.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;

import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.authorization.profiles.DomainProfilesListPresenter;
import pl.dormezo.mpp.ui.breadcrumbs.Breadcrumbs;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * In a UI opened and logged into as the program does it, menu items lead through NavigationController to their
 * presenters' views; back and the breadcrumbs return to earlier views. A list first shown by a show event opens too.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class NavigationControllerTest {

    @Autowired
    private ApplicationContext ctx;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void menuOpensViewsAndBackAndBreadcrumbsReturn() {
        UI ui = UiTestSupport.openAndLogIn(ctx);
        assertThat(view()).isEqualTo("OrganizerView");

        menu(ui, "treeMenu.model.domain-configuration");
        assertThat(view()).isEqualTo("DomainPresentationView");
        menu(ui, "treeMenu.parametrization.parameters");
        assertThat(view()).isEqualTo("ParameterListView");
        menu(ui, "treeMenu.parametrization.functions");
        assertThat(view()).isEqualTo("FunctionListView");
        // Only home and functions remain after three menu jumps, so a menu selection starts a
        // fresh trail rather than adding to the one before.
        assertThat(crumbs(ui).map(Button::getCaption)).containsExactly(Messages.message("nav.home"), Messages.message("nav.functions"));

        // The previous button is told apart only by a style name containing "previous". It goes
        // back one step, from functions to parameters.
        find(ui, Button.class).filter(b -> b.getStyleName().contains("previous")).findFirst().orElseThrow().click();
        assertThat(view()).isEqualTo("ParameterListView");

        // The crumb whose data is "/" leads to TopView, not to the OrganizerView shown after
        // login.
        crumbs(ui).filter(b -> "/".equals(b.getData())).findFirst().orElseThrow().click();
        assertThat(view()).isEqualTo("TopView");
    }

    @Test
    void listFirstShownByAShowEventOpens() {
        UiTestSupport.openAndLogIn(ctx);
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(DomainProfilesListPresenter.class));
        assertThat(view()).isEqualTo("DomainProfilesListView");
    }

    private static void menu(UI ui, String key) {
        // Only the children of top-level items are searched, and top-level items with null
        // children are skipped. Items are matched by the text Messages gives for the key, so a
        // missing item or translation throws NoSuchElementException.
        MenuBar.MenuItem item = find(ui, MenuBar.class).flatMap(m -> m.getItems().stream())
                .flatMap(i -> i.getChildren() == null ? Stream.empty() : i.getChildren().stream())
                .filter(i -> Messages.message(key).equals(i.getText())).findFirst().orElseThrow();
        // Calling the command directly does what a click on the item would, without a browser.
        item.getCommand().menuSelected(item);
    }

    private static Stream<Button> crumbs(UI ui) {
        return find(find(ui, Breadcrumbs.class).findFirst().orElseThrow(), Button.class);
    }
}
