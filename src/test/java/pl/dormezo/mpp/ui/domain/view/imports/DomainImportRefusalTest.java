package pl.dormezo.mpp.ui.domain.view.imports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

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

/**
 * Job U10: a domain XML that breaks the schema is refused while read, one that breaks the domain rules is refused
 * by the importer with its validation messages.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class DomainImportRefusalTest {

    @Autowired
    private GuiDomainImporter importer;
    @TempDir
    Path dir;

    @Test
    void brokenDomainsAreRefused() throws Exception {
        Path noCode = Files.writeString(dir.resolve("a.xml"), "<domainDefinition><domainTypes><domainType name=\"x\"/>"
                + "</domainTypes></domainDefinition>");
        assertThat(catchThrowableOfType(() -> DomainXMLUtils.getDomain(noCode), ImportException.class))
                .hasMessage("The XML file does not match the schema");

        Path twice = Files.writeString(dir.resolve("b.xml"), "<domainDefinition><domainTypes>"
                + "<domainType code=\"DUP\" rootType=\"true\"/><domainType code=\"DUP\"/></domainTypes></domainDefinition>");
        DomainImportContext context = DomainImportContext.of(DomainXMLUtils.getDomain(twice),
                new ImportConfiguration(false, true, "DEFAULT").setSimpleXml(true));
        DomainImportResult result = (DomainImportResult) catchThrowableOfType(() -> importer.importDomain(context),
                GuiImportException.class).getImportResult();
        assertThat(result.getImportStatus()).isEqualTo(GeneralImportStatus.ERROR);
        assertThat(result.getMessage()).isEqualTo("The domain is not valid");
        assertThat(result.getValidationResult().getValidationErrorMessages()).extracting(XMLValidationMessage::getMessage)
                .contains("Type DUP occurs more than once");
    }
}
