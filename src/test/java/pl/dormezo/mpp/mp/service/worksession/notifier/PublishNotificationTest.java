package pl.dormezo.mpp.mp.service.worksession.notifier;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.sun.net.httpserver.HttpServer;

import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * A published session's operation log is posted to the configured listener with the URL's credentials,
 * again every betweenMillis until the listener accepts it, and then no more.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class PublishNotificationTest {

    /** Authorization header and body of each request; the listener refuses the same request twice. */
    private static final List<String> received = new CopyOnWriteArrayList<>();
    private static final HttpServer listener = listener();

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MppFacade facade;
    @Autowired
    private WorkSessionService sessions;

    private static HttpServer listener() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/published", exchange -> {
                String request = exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(request);
                exchange.sendResponseHeaders(Collections.frequency(received, request) > 2 ? 200 : 503, -1);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void notifyListener(DynamicPropertyRegistry registry) {
        registry.add("mpp.session.notify.onPublish.urlsWithPassword",
                () -> "http://hook:s3cret@127.0.0.1:" + listener.getAddress().getPort() + "/published");
        registry.add("mpp.session.notify.onPublish.betweenMillis", () -> "100");
    }

    private long requestsFor(String code) {
        return received.stream().filter(r -> r.contains("\"code\":\"" + code + "\"")).count();
    }

    @Test
    void publishedSessionIsPostedUntilListenerAccepts() throws InterruptedException {
        closeOpenSessions(sessions);
        parameters.createParameter(parameter("notify.par"), "DEFAULT");
        int sid = sessions.getWorkSessionId();
        facade.publishWorkSession(sid);

        for (int i = 0; i < 100 && requestsFor("notify.par") < 3; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        String auth = "Basic " + Base64.getEncoder().encodeToString("hook:s3cret".getBytes(StandardCharsets.UTF_8));
        assertThat(received).filteredOn(r -> r.contains("notify.par")).hasSize(3).allSatisfy(r -> assertThat(r).startsWith(auth)
                .contains("{\"code\":\"notify.par\",\"type\":\"PARAMETER\"", "{\"sessionId\":" + sid + ",\"operation\":\"CREATE\"}"));
    }
}
