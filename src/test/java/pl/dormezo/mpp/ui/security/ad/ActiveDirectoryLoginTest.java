/*
 * Spring Boot test that sets hyperon.ad.domain as a property and points hyperon.ad.url at an
 * UnboundID in-memory directory server started in a static field, so the server is already
 * listening when Spring reads the URL. One test logs in through LoginPresenter as the screen does,
 * on a UI that is already logged in as admin. The other test calls AccessGateway for a directory
 * entry the mapper refuses. The UI is closed after each test and the directory is shut down after
 * all of them.
 */
package pl.dormezo.mpp.ui.security.ad;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;
import static pl.dormezo.mpp.ui.UiTestSupport.view;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.layout.login.LoginPresenter;
import pl.dormezo.mpp.ui.security.AccessGateway;

/**
 * With hyperon.ad.* set, the login screen logs a directory user in through Spring Security's Active Directory
 * provider, and ActiveDirectoryUserDetailsMapper makes it an external studio user with the roles of its groups; the
 * studio's own users still log in. An in-memory LDAP server plays the directory, taking a bind by
 * userPrincipalName as AD does.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "hyperon.ad.domain=example.com")
@ActiveProfiles("test")
class ActiveDirectoryLoginTest {

    /**
     * DN of Ada's entry; the bind interceptor builds this form from the userPrincipalName.
     */
    private static final String ADA = "cn=Ada,dc=example,dc=com";
    /**
     * Built and started while the class initialises, before Spring calls the adUrl supplier, so
     * the port it reads is the real one.
     */
    private static final InMemoryDirectoryServer DIRECTORY = directory();

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private UserManagementService users;

    @DynamicPropertySource
    static void adUrl(DynamicPropertyRegistry registry) {
        registry.add("hyperon.ad.url", () -> "ldap://localhost:" + DIRECTORY.getListenPort() + "/");
    }

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @AfterAll
    static void stopDirectory() {
        // true also closes any connections still open, so no bind from the context outlives the
        // server.
        DIRECTORY.shutDown(true);
    }

    @Test
    void directoryUserLogsInWithTheRolesOfItsGroups() {
        // The UI starts logged in as admin, so the later checks can tell whether a directory login
        // replaced that user.
        UI ui = UiTestSupport.openAndLogIn(ctx);
        assertThat(UserRoleChecker.currentUser()).get().extracting(u -> u.getUsername()).isEqualTo("admin");

        LoginPresenter login = ctx.getBean(LoginPresenter.class);
        // Shows the login view inside the open UI, and the username field found by its id is
        // expected to carry the lowercase style.
        login.showView(null);
        assertThat(find(ui, TextField.class).filter(f -> "lv-username".equals(f.getId())).findFirst().orElseThrow()
                .getStyleName()).contains("login-field-value-to-lowercase");
        // A wrong directory password leaves admin as the current user, so a failed login does not
        // log the previous user out.
        login.tryToLogin("ada", "wrong");
        assertThat(UserRoleChecker.currentUser()).get().extracting(u -> u.getUsername()).isEqualTo("admin");
        // A correct bind navigates to OrganizerView and makes ada the current user.
        login.tryToLogin("ada", "ada-secret");
        assertThat(view()).isEqualTo("OrganizerView");
        assertThat(UserRoleChecker.currentUser()).get().extracting(u -> u.getUsername()).isEqualTo("ada");
        // The login stores ada as an EXTERNAL user, with the email from the mail attribute and the
        // role ADMIN, which matches the CN of its memberOf group.
        SystemUser ada = users.getUserByLogin("ada");
        assertThat(ada.getStatus()).isEqualTo(UserStatus.EXTERNAL);
        assertThat(ada.getEmail()).isEqualTo("ada@example.com");
        assertThat(ada.getRoles()).extracting(SystemRole::getCode).containsExactly("ADMIN");
    }

    @Test
    void refusedDirectoryUserSeesTheMappersReason() {
        // Bob's entry has a givenName but no sn, so the mapper refuses him, and the gateway
        // returns the mapper's message as the details.
        assertThat(ctx.getBean(AccessGateway.class).authenticate("bob", "bob-secret").getDetails())
                .isEqualTo(Messages.message("authentication.accessDenied.empty.first.or.last.name"));
    }

    private static InMemoryDirectoryServer directory() {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // With no schema the server skips schema checks, so entries with objectClass user and
            // attributes such as memberOf and userPrincipalName are accepted.
            config.setSchema(null);
            config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
                @Override
                public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                    String dn = "cn=" + request.getRequest().getBindDN().replace("@example.com", ",dc=example,dc=com");
                    // The password is passed on unchanged, so the server still checks it against
                    // userPassword.
                    request.setRequest(new SimpleBindRequest(dn, request.getRequest().getPassword().getValue()));
                }
            });
            InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
            // The base entry must exist before entries beneath it can be added.
            server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            server.add("dn: " + ADA, "objectClass: user", "userPrincipalName: ada@example.com", "givenName: Ada", "sn: Lovelace",
                    "mail: ada@example.com", "memberOf: CN=ADMIN,OU=Groups,DC=example,DC=com", "userPassword: ada-secret");
            // Bob has no sn, which gives the refused login in the second test.
            server.add("dn: cn=bob,dc=example,dc=com", "objectClass: user", "userPrincipalName: bob@example.com", "givenName: Bob",
                    "memberOf: CN=ADMIN,OU=Groups,DC=example,DC=com", "userPassword: bob-secret");
            // Opens the listener; adUrl reads the port it listens on through getListenPort.
            server.startListening();
            return server;
        } catch (Exception e) {
            // A static field initialiser cannot throw checked exceptions, so an LDAP failure is
            // rethrown unchecked and fails class loading.
            throw new IllegalStateException(e);
        }
    }
}
