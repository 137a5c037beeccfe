/*
 * Calls the snapshot and superpack paths of the running server as admin, sending files as
 * multipart uploads and reading answers as raw bytes. post adds the admin Basic credentials. file
 * puts the content into a part named "file" whose resource reports the given file name. Tests
 * export a snapshot and import it back, build a superpack zip from a pack.xml and upload it, check
 * the upload report's step counts, and refuse bad files. They also drive the Vaadin export screen
 * to generate a pack.xml that the download must accept.
 */
package pl.dormezo.mpp.integration.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.ui.UiTestSupport.find;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.util.LinkedMultiValueMap;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.UiTestSupport;
import pl.dormezo.mpp.ui.administration.superpack.SuperpackExportPresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Through HTTP, a snapshot and a superpack are downloaded as zips and uploaded back; other files are
 * refused; an upload's report counts only the steps executed. The pack made on Tools > Export (superpack) is
 * accepted by the download.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SnapshotSuperpackApiTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private FunctionManager functions;
    @Autowired
    private ApplicationContext ctx;

    private ResponseEntity<byte[]> post(String url, Object body) {
        return rest.withBasicAuth("admin", "admin").postForEntity(url, body, byte[].class);
    }

    private static LinkedMultiValueMap<String, Object> file(String name, byte[] content) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Spring's ByteArrayResource has no file name of its own. Overriding getFilename gives the
        // part a file name in its header, so the server receives it as an uploaded file.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return form;
    }

    @Test
    void snapshotIsExportedAndImported() {
        // The export asks for the DEFAULT profile, with the profile and tags options on.
        ResponseEntity<byte[]> zip = post("/snapshot/export", Map.of("profiles", List.of("DEFAULT"), "profile", true, "tags", true));
        assertThat(zip.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(zip.getHeaders().getContentDisposition().getFilename()).endsWith(".zip");
        // Every zip archive begins with the bytes "PK", so this checks the body is a zip without
        // unpacking it.
        assertThat(new String(zip.getBody(), 0, 2)).isEqualTo("PK");

        ResponseEntity<byte[]> imported = post("/snapshot/import", file("snapshot.zip", zip.getBody()));
        assertThat(imported.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The exported zip is sent back unchanged as the upload.
        assertThat(new String(imported.getBody())).contains("\"importStatus\":\"OK\"");
    }

    @Test
    void profileFlagAloneExportsProfiles() {
        ResponseEntity<byte[]> zip = post("/snapshot/export", Map.of("profile", true));
        assertThat(zip.getStatusCode()).isEqualTo(HttpStatus.OK);
        // ISO-8859-1 maps each byte to exactly one character, so the zip's entry names can be
        // searched as text. The profile file appears although only the profile flag was sent.
        assertThat(new String(zip.getBody(), StandardCharsets.ISO_8859_1)).contains("@profiles/DEFAULT/profile.json");
    }

    @Test
    @WithUserDetails("admin")
    void superpackIsDownloadedAndUploaded() {
        FunctionDto f = new FunctionDto(0, "rest.pack.fn", FunctionType.GROOVY.code());
        f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of("ctx"), "return 1\n"));
        functions.createOrUpdateFunction(f, "DEFAULT");
        // The work session is published through REST before the pack is requested.
        rest.withBasicAuth("admin", "admin").getForObject("/parameter/publishWorkSession", String.class);
        // The pack descriptor has a single loadFunctions step that names functions.zip.
        byte[] pack = "<mpp-pack><loadFunctions file=\"functions.zip\"/></mpp-pack>".getBytes();
        ResponseEntity<byte[]> zip = post("/superpack/download", file("pack.xml", pack));
        assertThat(zip.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(new String(zip.getBody(), 0, 2)).isEqualTo("PK");

        ResponseEntity<byte[]> uploaded = post("/superpack/upload", file("pack.zip", zip.getBody()));
        // The report must list the loadFunctions step as OK, which shows the zip from the download
        // can be uploaded back.
        assertThat(new String(uploaded.getBody())).contains("Steps results:", "loadFunctions: OK");
        assertThat(uploaded.getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void uploadCountsOnlyTheStepsExecuted() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip holds only pack.xml, with one setProfile step for a profile that does not exist.
        // The report must count that one step but show zero executed.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pack.xml"));
            out.write("<mpp-pack><setProfile profile=\"T_NO_SUCH_PROFILE\"/></mpp-pack>".getBytes());
        }
        ResponseEntity<byte[]> uploaded = post("/superpack/upload", file("pack.zip", zip.toByteArray()));
        assertThat(new String(uploaded.getBody())).contains("Steps:1", "Executed:0");
    }

    @Test
    void packMadeOnTheExportScreenIsDownloaded() {
        // The UI is closed in finally, so a failed lookup or click does not leave the session open
        // for later tests.
        UI ui = UiTestSupport.openAndLogIn(ctx);
        try {
            ctx.getBean(EventBus.class).fireEvent(Event.newShowEvent(SuperpackExportPresenter.class));
            Component view = UIUtils.getMainContent();
            // Buttons are found by a caption that contains the text. String.valueOf turns a null
            // caption into "null", so a button without a caption never throws. The show button
            // comes last, after the two steps are chosen.
            for (String caption : List.of("LoadTags", "LoadUsers", Messages.message("superpack.exp.show.button"))) {
                find(view, Button.class).filter(b -> String.valueOf(b.getCaption()).contains(caption)).findFirst().orElseThrow().click();
            }
            // The first window open on the UI holds the text area with the generated XML.
            String xml = find(ui.getWindows().iterator().next(), TextArea.class).findFirst().orElseThrow().getValue();
            assertThat(xml).contains("<loadTags", "<loadUsers");
            ResponseEntity<byte[]> zip = post("/superpack/download", file("pack.xml", xml.getBytes(StandardCharsets.UTF_8)));
            assertThat(zip.getStatusCode()).isEqualTo(HttpStatus.OK);
        } finally {
            UiTestSupport.close();
        }
    }

    @Test
    void badUploadsAreRefused() {
        // An XML file sent where a zip is expected gets 500 and this exact message.
        ResponseEntity<byte[]> notZip = post("/superpack/upload", file("pack.xml", "<mpp-pack/>".getBytes()));
        assertThat(notZip.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(new String(notZip.getBody())).isEqualTo("Incorrect file - must be zip");
        // A pack with an unknown element cannot be downloaded.
        ResponseEntity<byte[]> badPack = post("/superpack/download", file("pack.xml", "<mpp-pack><nothing/></mpp-pack>".getBytes()));
        assertThat(badPack.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // Text posing as a snapshot zip is refused with 500 as well.
        assertThat(post("/snapshot/import", file("snapshot.zip", "not a zip".getBytes())).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
