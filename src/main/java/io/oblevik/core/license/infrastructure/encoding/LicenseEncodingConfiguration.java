/*
 * Registers the Base64 XML encoder and decoder as Spring beans exposed only through their domain
 * port types, so callers never see the package-private implementations.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;
import io.oblevik.core.license.infrastructure.xml.XmlLicenseMapper;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.springframework.context.annotation.Bean;

/**
 * The encoder and decoder share one XmlLicenseMapper and use the Marshaller and Unmarshaller from
 * the XML configuration.
 */
public class LicenseEncodingConfiguration {

    /**
     * The encoder writes one bare Base64 line with no BEGIN/END markers, while the decoder bean
     * below accepts text with or without them.
     */
    @Bean
    LicenseEncoder base64XmlLicenseEncoderAdapter(Marshaller marshaller, XmlLicenseMapper xmlLicenseMapper) {
        return new Base64XmlLicenseEncoder(marshaller, xmlLicenseMapper);
    }

    @Bean
    LicenseDecoder base64XmlLicenseDecoderAdapter(Unmarshaller unmarshaller, XmlLicenseMapper xmlLicenseMapper) {
        return new Base64XmlLicenseDecoder(unmarshaller, xmlLicenseMapper);
    }

}
