/*
 * Drives the users screens in a Spring Boot context, opened and logged in through UiTestSupport,
 * and then checks the views they leave behind. The import case opens the import window from the
 * list presenter and stores a user through the service. It then hands an empty ImportStatus to the
 * window's private result handler, which it reads by reflection. The edit case walks the edit
 * view's buttons in their fixed order. Each test ends with UiTestSupport.close, so no UI is left
 * for the next one.
 */
package pl.dormezo.mpp.ui.authorization.users;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.authorization.users.UsersListPresenter.UserListingDto;
import pl.dormezo.mpp.ui.authorization.users.imports.UsersImporterProgressWindow;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

/**
 * When the users import window reports its result, the users list is shown again with the imported user; cancel
 * after a save refused for a used login shows the user as it was.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class UsersImportListTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private UserManagementService users;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void listShowsImportedUser() throws Exception {
        // The next line stubs the service of this UI's session, and Mockito's doAnswer accepts
        // only a mock or spy there, so openAndLogIn must return a UI whose service is one.
        UI ui = UiTestSupport.openAndLogIn(ctx);
        // UI.access runs at once, as it does within a request
        doAnswer(a -> { a.getArgument(1, Runnable.class).run(); return null; }).when(ui.getSession().getService()).accessSession(any(), any());
        // The show event puts the users list in the main content first, so the reference taken
        // next is the list that the import result must replace.
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(UsersListPresenter.class));
        Component before = UIUtils.getMainContent();
        // importUsers must add a UsersImporterProgressWindow to the UI; the lookup below throws
        // NoSuchElementException when none is open.
        ctx.getBean(UsersListPresenter.class).importUsers();
        SystemUser user = new SystemUser();
        user.setLogin("t.imported");
        user.setPassword("secret");
        user.setEmail("t.imported@example.com");
        // The user is stored before the handler reports the result, so a list reloaded on that
        // report can contain it.
        users.add(user, true);

        // handler is a private field of the window, and getDeclaredField throws
        // NoSuchFieldException if it is renamed. setAccessible lets the test call the same handler
        // the import would call.
        Field handler = UsersImporterProgressWindow.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((ImportResultHandler) handler.get(ui.getWindows().stream().filter(UsersImporterProgressWindow.class::isInstance).findFirst().orElseThrow())).handleResult(new ImportStatus());

        // isNotSameAs compares references, so a list that only refreshed its rows in place fails
        // here.
        assertThat(UIUtils.getMainContent()).as("a list the browser is sent anew").isNotSameAs(before);
        Grid<UserListingDto> grid = find(UIUtils.getMainContent(), Grid.class).findFirst().orElseThrow();
        // The cast expects an in-memory ListDataProvider; any other provider makes it throw
        // ClassCastException.
        assertThat(((ListDataProvider<UserListingDto>) grid.getDataProvider()).getItems()).extracting(UserListingDto::getLogin).contains("t.imported");
    }

    @Test
    void cancelAfterAUsedLoginKeepsTheUser() {
        SystemUser stored = new SystemUser();
        stored.setLogin("t.kept");
        stored.setPassword("secret");
        stored.setEmail("t.kept@example.com");
        users.add(stored, true);
        // The user is read back after storing, and this very instance goes with the show event;
        // the final check reads its login again.
        SystemUser user = users.getUserByLogin("t.kept");
        UiTestSupport.openAndLogIn(ctx);
        ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(UserManagementPresenter.class, user));
        AbstractPanelView view = (AbstractPanelView) UIUtils.getMainContent();
        // The indices follow the order in the trailing comment: 2 enters edit mode, 0 saves and 1
        // cancels. Reordering the view's buttons breaks this test.
        List<Button> buttons = view.getButtons(); // save, cancel, edit, ...
        buttons.get(2).click();
        // The first text field is taken to be the login, and "admin" is taken to be a login
        // already in use, so the save at index 0 is refused.
        find(view, TextField.class).findFirst().orElseThrow().setValue("admin");
        buttons.get(0).click();
        buttons.get(1).click();

        // Passes when neither the refused save nor the cancel leaves the typed login on the
        // instance given to the view.
        assertThat(user.getLogin()).isEqualTo("t.kept");
    }
}
