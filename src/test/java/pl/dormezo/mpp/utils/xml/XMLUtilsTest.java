/*
 * Checks that XMLUtils validates a small domain-definition XML against its schema and then
 * unmarshals it into a DomainDefinition.
 */
package pl.dormezo.mpp.utils.xml;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainType;

/**
 * An XML stream is checked against its schema and then read into its object.
 */
class XMLUtilsTest {

    @Test
    void streamIsValidatedAndUnmarshalled() {
        // A minimal document: one root domain type with the code T.
        String xml = "<domainDefinition><domainTypes><domainType code=\"T\" rootType=\"true\"/></domainTypes></domainDefinition>";
        // Validation uses schema/mpp-domain.xsd before the stream is unmarshalled into
        // DomainDefinition.
        DomainDefinition domain = XMLUtils.validateAndUnmarshalXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                "schema/mpp-domain.xsd", DomainDefinition.class);
        assertThat(domain.getDomainTypes().getDomainType()).extracting(DomainType::getCode).containsExactly("T");
    }
}
