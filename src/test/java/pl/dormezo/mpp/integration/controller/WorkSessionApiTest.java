/*
 * Calls the work-session, parameter and remote-operation REST paths of the running server, always
 * with admin Basic credentials through api(). Success bodies are recognised by the OK fragment.
 * Tests create, read, reject and publish sessions, and refuse unknown sessions, unknown parameters
 * and an overlong delete key. They also edit a parameter's rows in the caller's own session and in
 * a remote one. The last test builds remote sessions that expire after one second and checks that
 * SessionWatcher and ExpiredRemoteSessionRejectJob each reject one.
 */
package pl.dormezo.mpp.integration.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.job.reject.ExpiredRemoteSessionRejectJob;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest;
import pl.dormezo.mpp.mp.watcher.SessionWatcher;

/**
 * Work sessions made, read, published and rejected over REST, and
 * the rows of a parameter edited in them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class WorkSessionApiTest {

    /**
     * Successful operations report "result":1, so a body containing this fragment counts as
     * success.
     */
    private static final String OK = "\"result\":1";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private SessionWatcher watcher;
    @Autowired
    private ExpiredRemoteSessionRejectJob rejectJob;

    private TestRestTemplate api() {
        return rest.withBasicAuth("admin", "admin");
    }

    @Test
    void sessionsAreCreatedReadAndRejected() {
        // getOrCreate answers with the caller's local session id.
        assertThat(api().postForObject("/workSession/local/getOrCreate", null, String.class)).contains("\"workSessionId\":");
        // The body 60 is sent to /workSession/create, and the returned session id must be
        // positive.
        int backend = api().postForObject("/workSession/create", 60, Integer.class);
        assertThat(backend).isPositive();
        // The path value is the time to live in seconds, as in the templated path
        // /workSession/remote/create/{ttlSeconds}.
        int sid = api().postForObject("/workSession/remote/create/600", null, Integer.class);
        assertThat(api().getForObject("/workSession/remote/" + sid + "/details", String.class)).contains("\"status\":\"OPEN\"", "\"remote\":true");

        // The rejection message appears in the session details next to the REJECTED status.
        assertThat(api().postForObject("/workSession/reject/" + sid, Map.of("message", "dropped"), String.class)).contains(OK);
        assertThat(api().getForObject("/workSession/remote/" + sid + "/details", String.class)).contains("\"status\":\"REJECTED\"", "dropped");
        // The backend session is rejected with an empty body, so a message is optional.
        assertThat(api().postForObject("/workSession/reject/" + backend, Map.of(), String.class)).contains(OK);
    }

    @Test
    void unknownSessionIsRefused() {
        // The id 999999 is taken to be unused. Details of a missing session give 400 with this
        // exact text.
        ResponseEntity<String> details = api().getForEntity("/workSession/remote/999999/details", String.class);
        assertThat(details.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(details.getBody()).isEqualTo("Session with id=999999 not exist");
        // Publishing a missing session gives 500, while a metadata request naming one gives 412.
        assertThat(api().postForEntity("/workSession/publish/999999", Map.of(), String.class).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(api().postForEntity("/parameter/metadata", Map.of("sid", 999999, "parameterIdentifier", Map.of("code", "rest.ws.par")),
                String.class).getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
    }

    @Test
    void unknownParameterIsNotFoundInASession() {
        // Here the session exists but the parameter code does not, and the 412 body names the
        // parameter identifier.
        int sid = api().postForObject("/workSession/remote/create/600", null, Integer.class);
        ResponseEntity<String> metadata = api().postForEntity("/parameter/metadata", Map.of("sid", sid,
                "parameterIdentifier", Map.of("code", "rest.ws.unknown")), String.class);
        assertThat(metadata.getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        assertThat(metadata.getBody()).contains("Parameter not found: ParameterIdentifier(code=rest.ws.unknown");
    }

    @Test
    @WithUserDetails("admin")
    void parameterRowsAreEditedInSessions() {
        // The input level's property is "in", the key the execute request below sets to b.
        ParameterDto p = new ParameterDto();
        p.setCode("rest.ws.par");
        p.setLabel("rest");
        InputLevelDto in = new InputLevelDto();
        in.setCode("in");
        in.setType("string");
        in.setLabel("in");
        in.setProperty("in");
        p.addInputLevel(in);
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("out");
        out.setLabel("out");
        out.setType("string");
        p.addOutputLevel(out);
        parameters.createParameter(p, "DEFAULT");
        // The new parameter is published before it is added to a session.
        assertThat(api().getForObject("/parameter/publishWorkSession", String.class)).contains(OK);

        // deprecated calls on the caller's own session, then the parameter runs there
        int pid = api().getForObject("/parameter/addParameterToWorkSession/rest.ws.par", Integer.class);
        // The rows are a→1 and b→2, so executing with in = b must return 2.
        assertThat(api().postForObject("/parameter/addRows/" + pid, Map.of("rows", List.of(List.of("a", "1"), List.of("b", "2"))),
                String.class)).contains(OK);
        assertThat(api().postForObject("/execution/execute", Map.of("ctx", Map.of("properties", List.of(Map.of("key", "in", "value", "b"))),
                "elements", List.of(Map.of("type", "PARAMETER", "code", "rest.ws.par"))), String.class)).contains("\"value\":\"2\"");
        // The caller's session is truncated and then rejected, so none of these rows are
        // published.
        assertThat(api().getForObject("/parameter/truncateRows/" + pid, String.class)).contains(OK);
        assertThat(api().getForObject("/parameter/rejectWorkSession", String.class)).contains(OK);

        // a remote session: rows added, found, truncated, then published
        int sid = api().postForObject("/remoteOperations/createWorkSession", 600, Integer.class);
        // The same identifier map serves to add the rows and to truncate them.
        Map<String, String> id = Map.of("type", "PARAMETER", "code", "rest.ws.par");
        assertThat(api().postForObject("/remoteOperations/addParameterRows/" + sid, Map.of("parameterIdentifier", id,
                "rows", List.of(List.of("c", "3"))), String.class)).contains(OK);
        // find filters on input level in = c inside the remote session, so a match starts with the
        // cells "c","3".
        Map<String, Object> find = Map.of("sid", sid, "parameterIdentifier", Map.of("code", "rest.ws.par"), "levels", Map.of("in", "c"));
        assertThat(api().postForObject("/parameter/entry/find", find, String.class)).contains("[\"c\",\"3\",");
        // Without a sid, metadata still lists both level codes.
        assertThat(api().postForObject("/parameter/metadata", Map.of("parameterIdentifier", Map.of("code", "rest.ws.par")), String.class))
                .contains("\"in\"", "\"out\"");
        assertThat(api().postForObject("/remoteOperations/truncateParameterRows/" + sid, id, String.class)).contains(OK);
        // After truncation the same find must no longer return c.
        assertThat(api().postForObject("/parameter/entry/find", find, String.class)).doesNotContain("\"c\"");
        // Inserting for an unknown code in a valid session gives 412 and names the code.
        ResponseEntity<String> unknown = api().postForEntity("/parameter/entry/insert", Map.of("sid", sid,
                "parameterIdentifier", Map.of("code", "rest.ws.none"), "entries", List.of(List.of("x", "y"))), String.class);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        assertThat(unknown.getBody()).contains("no parameter found with code rest.ws.none");
        // Publishing with a message moves the remote session to PUBLISHED.
        assertThat(api().postForObject("/remoteOperations/publishWorkSession/" + sid, Map.of("message", "done"), String.class)).contains(OK);
        assertThat(api().getForObject("/workSession/remote/" + sid + "/details", String.class)).contains("\"status\":\"PUBLISHED\"");
    }

    @Test
    @WithUserDetails("admin")
    void deleteKeyLongerThanTheRowIsRefused() {
        parameters.createParameter(WorkSessionLifecycleTest.parameter("rest.ws.del"), "DEFAULT");
        assertThat(api().getForObject("/parameter/publishWorkSession", String.class)).contains(OK);
        int sid = api().postForObject("/remoteOperations/createWorkSession", 600, Integer.class);
        ResponseEntity<String> deleted = api().postForEntity("/parameter/entry/delete", Map.of("sid", sid,
                "parameterIdentifier", Map.of("code", "rest.ws.del"), "key", List.of("a", "1", "x")), String.class);
        assertThat(deleted.getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        // The message shows the parameter's key has two values, so a three-value key is refused
        // with 412.
        assertThat(deleted.getBody()).contains("has 3 values, expected 2");
    }

    /**
     * The remote session gets a one-second time to live and one row. Sleeping 1.1 s puts it past
     * that time before the watcher or the job runs.
     */
    private int expiredRemoteSessionWithRows() throws InterruptedException {
        int sid = api().postForObject("/remoteOperations/createWorkSession", 1, Integer.class);
        api().postForObject("/remoteOperations/addParameterRows/" + sid, Map.of("parameterIdentifier",
                Map.of("type", "PARAMETER", "code", "rest.ws.exp"), "rows", List.of(List.of("a", "1"))), String.class);
        Thread.sleep(1100);
        return sid;
    }

    /**
     * A session counts as rejected when its details show the REJECTED status.
     */
    private boolean rejected(int sid) {
        return api().getForObject("/workSession/remote/" + sid + "/details", String.class).contains("\"status\":\"REJECTED\"");
    }

    @Test
    @WithUserDetails("admin")
    void expiredRemoteSessionsAreRejectedByTheWatcherAndTheJob() throws InterruptedException {
        // the watcher runs on a pool thread without a user, the job as the scheduled jobs' system user
        parameters.createParameter(WorkSessionLifecycleTest.parameter("rest.ws.exp"), "DEFAULT");
        assertThat(api().getForObject("/parameter/publishWorkSession", String.class)).contains(OK);
        int watched = expiredRemoteSessionWithRows();
        // The watcher runs once on its own thread, and join waits for it to finish before the
        // assertion.
        Thread pass = new Thread(watcher::watch);
        pass.start();
        pass.join();
        assertThat(rejected(watched)).isTrue();

        int jobs = expiredRemoteSessionWithRows();
        // The job is started before run is called on another thread. The loop then polls up to 50
        // times at 100 ms, about 5 s in all, until the session shows as rejected, and the job is
        // stopped afterwards.
        rejectJob.start();
        new Thread(rejectJob::run).start();
        for (int i = 0; i < 50 && !rejected(jobs); i++) {
            Thread.sleep(100);
        }
        rejectJob.stop();
        assertThat(rejected(jobs)).isTrue();
    }
}
