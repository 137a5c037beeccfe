/*
 * Builds domain definitions as XML in a temporary file, imports them through the screens' importer
 * into the open work session of the current profile, publishes that session over REST, and reads
 * the result back through REST and the domain services. The profile field decides which profile
 * context() imports into, so a test that changes it must do so before its first import. JUnit
 * makes a new instance for each test, so that change stays inside the test that made it.
 */
package pl.dormezo.mpp.cache.domain;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainPathService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.domain.view.imports.GuiDomainImporter;

/**
 * Domain elements added in a work session stay in the domain after it is published over REST,
 * execute and are listed there; a session copy of a published element stands in for it; a collection added to the
 * definition shows on the element without a restart. Beside a newer remote session the domain shows the screens'
 * session.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("system")
class PublishedDomainTest {

    /**
     * The %s sits inside PRODUCT ahead of its attributes, so an empty string leaves PRODUCT
     * without collections and a typeCollections fragment gives it some; ROOT's multiple products
     * collection holds PRODUCT elements, and COVER exists only as a target type.
     */
    private static final String TYPES = "<domainTypes><domainType code=\"ROOT\" rootType=\"true\"><typeCollections>"
            + "<typeCollection code=\"products\" collectionTypeCode=\"PRODUCT\" multiple=\"true\" visible=\"true\"/></typeCollections>"
            + "</domainType><domainType code=\"PRODUCT\">%s<typeAttributes><typeAttribute code=\"rate\" attributeType=\"business\"/>"
            + "</typeAttributes></domainType><domainType code=\"COVER\"/></domainTypes>";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private GuiDomainImporter importer;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private DomainCacheService cache;
    @TempDir
    Path dir;
    private String profile = "PUBD";

    @Test
    void publishedElementsStayExecuteAndGetNewCollections(@Autowired DomainProfileService profiles,
            @Autowired DomainPathService paths) throws IOException {
        profiles.save(DomainProfileDto.builder().code("PUBD").description("published domain").build());
        // Import, publish, then read: the one element LIFE in products yields the path
        // /products[LIFE], and executing its rate attribute answers the literal 7.
        importer.importDomain(context("", "7"));
        publish();
        assertThat(api().getForObject("/domain/PUBD/paths", String.class)).isEqualTo("{\"paths\":[\"/products[LIFE]\"]}");
        assertThat(rate()).contains("\"value\":\"7\"");

        importer.importDomain(context("", "8"));
        publish();
        // Rate 9 is imported after 8 was published and stays in a new open session. The paths
        // still list LIFE once, so the session copy replaces the published element instead of
        // adding a second path, and REST execution as admin still answers the published 8.
        importer.importDomain(context("", "9"));
        assertThat(paths.getAll("PUBD")).containsExactly("/products[LIFE]");
        assertThat(rate()).contains("\"value\":\"8\"");
        publish();

        assertThat(cache.findElementSubCollections(cache.getDomain("/products[LIFE]", "PUBD"), "PUBD")).isEmpty();
        // With rate null, context() writes no domainElements and sets the second configuration
        // flag, so this import changes only the types and gives PRODUCT a covers collection of
        // COVER; the next check reads the same cached element without a restart.
        importer.importDomain(context("<typeCollections><typeCollection code=\"covers\" collectionTypeCode=\"COVER\"/>"
                + "</typeCollections>", null));
        assertThat(cache.findElementSubCollections(cache.getDomain("/products[LIFE]", "PUBD"), "PUBD"))
                .extracting(DomainElementCollectionDto::getCode).containsExactly("covers");
    }

    @Test
    void screenSessionElementsShowBesideANewerRemoteSession(@Autowired DomainProfileService profiles,
            @Autowired DomainPathService paths) throws IOException {
        profile = "REMD";
        profiles.save(DomainProfileDto.builder().code(profile).description("remote session").build());
        importer.importDomain(context("", "5"));
        // The backend session is opened after the screens' session already holds LIFE, yet the
        // paths still show the screens' element.
        int remote = sessions.createBackendSession(600).getId();
        assertThat(paths.getAll(profile)).containsExactly("/products[LIFE]");
        // The remote session is rejected before publishing, and the screens' session must still
        // publish with result 1.
        sessions.rejectWorkSession(remote, "", profile);
        publish();
    }

    /**
     * Publishes the work session the service reports as current, by its id; a successful answer
     * carries "result":1.
     */
    private void publish() {
        assertThat(api().postForObject("/workSession/publish/" + sessions.getWorkSessionId(), Map.of(), String.class))
                .contains("\"result\":1");
    }

    /**
     * Every call overwrites the same domain.xml in the temporary directory, so each import reads
     * only the definition built for it.
     */
    private DomainImportContext context(String collections, String rate) throws IOException {
        String elements = rate == null ? "" : "<domainElements><domainElement code=\"LIFE\" name=\"Life\" collectionCode=\"products\" "
                + "collectionTypeCode=\"PRODUCT\"><domainAttributes><domainAttribute attributeCode=\"rate\" refType=\"LITERAL\" "
                + "refName=\"" + rate + "\"/></domainAttributes></domainElement></domainElements>";
        String xml = "<domainDefinition>" + String.format(TYPES, collections) + elements + "</domainDefinition>";
        return DomainImportContext.of(DomainXMLUtils.getDomain(Files.writeString(dir.resolve("domain.xml"), xml)),
                new ImportConfiguration(false, rate == null, profile).setSimpleXml(true));
    }

    /**
     * Always executes against profile PUBD, whatever the profile field holds, with no context
     * properties; the raw JSON answer is returned for substring checks.
     */
    private String rate() {
        return api().postForObject("/execution/execute", Map.of("ctx", Map.of("properties", List.of()), "elements",
                List.of(Map.of("type", "DOMAIN_OBJECT", "code", "/products[LIFE]", "profileCode", "PUBD", "attributeCode", "rate"))),
                String.class);
    }

    private TestRestTemplate api() {
        return rest.withBasicAuth("admin", "admin");
    }
}
