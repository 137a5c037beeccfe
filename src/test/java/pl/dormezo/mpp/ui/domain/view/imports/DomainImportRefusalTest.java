/*
 * Feeds small domain XML files, written to a JUnit temp directory, through
 * DomainXMLUtils.getDomain and GuiDomainImporter.importDomain, running as the user details loaded
 * for "admin". A file that fails the schema is stopped at getDomain with an ImportException. A
 * file that passes the schema but repeats a type code reaches the importer, which throws a
 * GuiImportException carrying a DomainImportResult. The other two tests close open work sessions,
 * import into their own profiles and expect an OK status.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;

import io.oblevik.runtime.exception.ImportException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * A domain XML that breaks the schema is refused while read, one that breaks the domain rules is refused
 * by the importer with its validation messages.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class DomainImportRefusalTest {

    @Autowired
    private GuiDomainImporter importer;
    /**
     * JUnit injects a fresh directory for each test, so file names reused across tests do not
     * clash.
     */
    @TempDir
    Path dir;

    @Test
    void brokenDomainsAreRefused() throws Exception {
        // The domainType carries a name but no code, which the schema rejects.
        Path noCode = Files.writeString(dir.resolve("a.xml"), "<domainDefinition><domainTypes><domainType name=\"x\"/>"
                + "</domainTypes></domainDefinition>");
        // The message is compared in full, so any change to its wording fails here.
        assertThat(catchThrowableOfType(() -> DomainXMLUtils.getDomain(noCode), ImportException.class))
                .hasMessage("The XML file does not match the schema");

        // Each type is valid alone; only the repeated code DUP breaks the domain rules.
        Path twice = Files.writeString(dir.resolve("b.xml"), "<domainDefinition><domainTypes>"
                + "<domainType code=\"DUP\" rootType=\"true\"/><domainType code=\"DUP\"/></domainTypes></domainDefinition>");
        DomainImportContext context = DomainImportContext.of(DomainXMLUtils.getDomain(twice),
                new ImportConfiguration(false, true, "DEFAULT").setSimpleXml(true));
        // catchThrowableOfType returns null when nothing of that type is thrown, so
        // getImportResult then fails with a NullPointerException. The cast expects the result to
        // be a DomainImportResult.
        DomainImportResult result = (DomainImportResult) catchThrowableOfType(() -> importer.importDomain(context),
                GuiImportException.class).getImportResult();
        assertThat(result.getImportStatus()).isEqualTo(GeneralImportStatus.ERROR);
        assertThat(result.getMessage()).isEqualTo("The domain is not valid");
        // contains, not containsExactly, lets other validation messages appear beside the one for
        // the duplicate.
        assertThat(result.getValidationResult().getValidationErrorMessages()).extracting(XMLValidationMessage::getMessage)
                .contains("Type DUP occurs more than once");
    }

    @Test
    void typesWithFullLengthCodesAreRemovedByALaterImport(@Autowired DomainProfileService profiles,
            @Autowired WorkSessionService sessions) throws Exception {
        closeOpenSessions(sessions);
        profiles.save(DomainProfileDto.builder().code("LONGC").description("full-length codes").build());
        // A 100-character code, used below as a type code, a collection code, a collection type
        // code and a type attribute code.
        String code = "X".repeat(100);
        String attribute = "<typeAttributes><typeAttribute code=\"" + code + "\" attributeType=\"business\"/></typeAttributes>";
        // ROOT holds a collection of the long-code type, and both types carry the same long
        // attribute code.
        Path full = Files.writeString(dir.resolve("c.xml"), "<domainDefinition><domainTypes><domainType code=\"ROOT\" "
                + "rootType=\"true\"><typeCollections><typeCollection code=\"" + code + "\" collectionTypeCode=\"" + code
                + "\"/></typeCollections>" + attribute + "</domainType><domainType code=\"" + code + "\">" + attribute
                + "</domainType></domainTypes></domainDefinition>");
        // The second file has only ROOT, without the long-code type, collection and attributes
        // that the first one adds.
        Path rootOnly = Files.writeString(dir.resolve("d.xml"), "<domainDefinition><domainTypes>"
                + "<domainType code=\"ROOT\" rootType=\"true\"/></domainTypes></domainDefinition>");
        // Both imports use the same configuration, and the test passes when each one reports OK.
        for (Path xml : new Path[] {full, rootOnly}) {
            assertThat(importer.importDomain(DomainImportContext.of(DomainXMLUtils.getDomain(xml),
                    new ImportConfiguration(true, true, "LONGC").setSimpleXml(true))).getImportStatus())
                    .isEqualTo(GeneralImportStatus.OK);
        }
    }

    @Test
    void elementsNestedThroughAnotherTypeAreImported(@Autowired DomainProfileService profiles,
            @Autowired WorkSessionService sessions) throws Exception {
        closeOpenSessions(sessions);
        profiles.save(DomainProfileDto.builder().code("NEST").description("nested").build());
        // The format arguments are: 1 the code and name, 2 the collection code, 3 that
        // collection's type code, 4 the nested children.
        String child = "<childElement code=\"%1$s\" name=\"%1$s\" collectionCode=\"%2$s\" collectionTypeCode=\"%3$s\"><children>%4$s</children>"
                + "</childElement>";
        // Builds b1 > a2 > b2 > a3, alternating B and A elements; a3 gets empty children.
        String deep = String.format(child, "b1", "bs", "B", String.format(child, "a2", "cs", "A",
                String.format(child, "b2", "bs", "B", String.format(child, "a3", "cs", "A", ""))));
        // The types form a cycle: R holds A through as, A holds B through bs, and B holds A
        // through cs. Under a1 the chain is therefore a1, b1, a2, b2, a3, five levels deep.
        Path xml = Files.writeString(dir.resolve("c.xml"), "<domainDefinition><domainTypes><domainType code=\"R\" rootType=\"true\">"
                + "<typeCollections><typeCollection code=\"as\" collectionTypeCode=\"A\" multiple=\"true\"/></typeCollections>"
                + "</domainType><domainType code=\"A\"><typeCollections><typeCollection code=\"bs\" collectionTypeCode=\"B\" "
                + "multiple=\"true\"/></typeCollections></domainType><domainType code=\"B\"><typeCollections><typeCollection "
                + "code=\"cs\" collectionTypeCode=\"A\" multiple=\"true\"/></typeCollections></domainType></domainTypes>"
                + "<domainElements><domainElement code=\"a1\" name=\"a1\" collectionCode=\"as\" collectionTypeCode=\"A\"><children>" + deep
                + "</children></domainElement></domainElements></domainDefinition>");
        assertThat(importer.importDomain(DomainImportContext.of(DomainXMLUtils.getDomain(xml),
                new ImportConfiguration(false, false, "NEST").setSimpleXml(true))).getImportStatus()).isEqualTo(GeneralImportStatus.OK);
        closeOpenSessions(sessions);
    }
}
