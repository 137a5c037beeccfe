/*
 * Static helpers for Vaadin 8 UI tests. openAndLogIn builds a servlet service from Mockito mocks
 * and a real VaadinSession subclass, sets them as current, and locks the session. It then makes UI
 * id 1 current before getting the UI bean from Spring, initializes the UI and logs in through
 * LoginPresenter. close() cleans up the session's UI scope and clears Vaadin's current instances
 * and the Spring Security context; the tests shown call it after each test. view and find read
 * what the UI currently shows.
 */
package pl.dormezo.mpp.ui;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.spring.internal.UIID;
import com.vaadin.spring.internal.UIScopeImpl;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;

import pl.dormezo.mpp.ui.layout.login.LoginPresenter;

/**
 * Opens the program's UI as a browser request would (UI scope, session lock) and logs in as admin.
 */
public final class UiTestSupport {

    /**
     * The private constructor means the class cannot be instantiated.
     */
    private UiTestSupport() {
    }

    public static UIViewImpl openAndLogIn(ApplicationContext ctx) {
        WrappedSession wrapped = mock(WrappedSession.class);
        when(wrapped.getId()).thenReturn("ui-test");
        VaadinServlet servlet = mock(VaadinServlet.class);
        // The cast requires a WebApplicationContext, which the RANDOM_PORT tests provide.
        when(servlet.getServletContext()).thenReturn(((WebApplicationContext) ctx).getServletContext());
        VaadinServletService service = mock(VaadinServletService.class);
        when(service.getServlet()).thenReturn(servlet);
        // The service destroy listener gets a registration whose remove does nothing.
        when(service.addServiceDestroyListener(any())).thenReturn(() -> { });
        VaadinService.setCurrent(service);
        VaadinSession session = new VaadinSession(service) {
            // The lock is a real lock kept by the session itself, because the wrapped session is a
            // mock.
            private final Lock lock = new ReentrantLock();

            @Override
            public Lock getLockInstance() {
                return lock;
            }

            @Override
            public String createConnectorId(ClientConnector connector) {
                // Connector ids come straight from the session's own counter.
                return getNextConnectorId();
            }

            @Override
            public WrappedSession getSession() {
                return wrapped;
            }
        };
        VaadinSession.setCurrent(session);
        // The lock is taken before the UI is created and is held for the rest of the test while
        // components change.
        session.lock();
        // The UI id must be current before getBean, because a UI-scoped bean is looked up under
        // the current UI id.
        CurrentInstance.set(UIID.class, new UIID(1));
        UIViewImpl ui = ctx.getBean(UIViewImpl.class);
        ui.setSession(session);
        UI.setCurrent(ui);
        // doInit receives id 1, matching the UIID set above, and a null embed id.
        ui.doInit(mock(VaadinRequest.class), 1, null);
        // This logs in as "admin" with password "admin".
        ctx.getBean(LoginPresenter.class).tryToLogin("admin", "admin");
        return ui;
    }

    /** Ends the session as the servlet does: the UI's beans are destroyed, so they stop listening to the services. */
    public static void close() {
        // This check lets close() run even after openAndLogIn failed before a session was set.
        if (VaadinSession.getCurrent() != null) {
            UIScopeImpl.cleanupSession(VaadinSession.getCurrent());
        }
        CurrentInstance.clearAll();
        SecurityContextHolder.clearContext();
    }

    public static String view() {
        // Returns the simple class name of the UI's current main content.
        return UIUtils.getMainContent().getClass().getSimpleName();
    }

    /**
     * Walks the tree depth-first with the root ahead of its children. A root that is not a
     * HasComponents yields only itself, if it matches the type.
     */
    public static <T> Stream<T> find(Component root, Class<T> type) {
        Stream<T> self = type.isInstance(root) ? Stream.of(type.cast(root)) : Stream.empty();
        return root instanceof HasComponents ? Stream.concat(self,
                StreamSupport.stream(((HasComponents) root).spliterator(), false).flatMap(c -> find(c, type))) : self;
    }
}
