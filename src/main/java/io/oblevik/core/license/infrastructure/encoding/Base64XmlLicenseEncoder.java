/*
 * Runs the decoder's path in reverse. It maps a SignedLicense to an XmlLicense, marshals that to
 * an XML string with the injected JAXB Marshaller, and returns the string's UTF-8 bytes as Base64.
 * JAXB failures are rethrown as OblevikRuntimeException.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;
import io.oblevik.core.license.infrastructure.xml.XmlLicense;
import io.oblevik.core.license.infrastructure.xml.XmlLicenseMapper;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class Base64XmlLicenseEncoder implements LicenseEncoder {
    private final Marshaller marshaller;
    private final XmlLicenseMapper xmlLicenseMapper;

    @Override
    @NotNull
    public String encode(@NotNull SignedLicense license) {
        // Mapping happens outside the try block, so an exception from the mapper propagates
        // unwrapped.
        XmlLicense xmlLicense = xmlLicenseMapper.mapFromDomain(license);

        try {
            return tryEncode(xmlLicense);
        } catch (JAXBException e) {
            // JAXB failures become an unchecked OblevikRuntimeException with the cause kept.
            throw new OblevikRuntimeException("Cannot encode license", e);
        }
    }

    @NonNull
    private String tryEncode(XmlLicense xmlLicense) throws JAXBException {
        StringWriter stringWriter = new StringWriter();
        marshaller.marshal(xmlLicense, stringWriter);

        // printBase64Binary emits one unbroken line with no markers, which the decoder accepts as
        // a bare key.
        return DatatypeConverter.printBase64Binary(stringWriter.toString().getBytes(StandardCharsets.UTF_8));
    }
}
