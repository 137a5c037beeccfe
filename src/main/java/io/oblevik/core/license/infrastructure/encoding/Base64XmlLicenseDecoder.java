/*
 * Implements doDecode in four steps: MIME Base64-decode the key, read the bytes as UTF-8 XML,
 * unmarshal it into an XmlLicense with the injected JAXB Unmarshaller, and map that to a
 * SignedLicense. Invalid Base64 becomes LicenseNotValidException.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.infrastructure.xml.XmlLicense;
import io.oblevik.core.license.infrastructure.xml.XmlLicenseMapper;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
class Base64XmlLicenseDecoder extends AbstractLicenseDecoder {
    private final Unmarshaller unmarshaller;
    private final XmlLicenseMapper xmlLicenseMapper;

    @Override
    protected SignedLicense doDecode(String encodedLicense) {
        try {
            return tryDecode(encodedLicense);
        } catch (JAXBException e) {
            // JAXB failures become an unchecked OblevikRuntimeException with the cause kept.
            throw new OblevikRuntimeException("Cannot decode license", e);
        }
    }

    private SignedLicense tryDecode(String encodedLicense) throws JAXBException {
        String license;
        try {
            // The MIME decoder ignores line separators and other characters outside the Base64
            // alphabet. The newlines left between the markers therefore do no harm, and a wrapped
            // key decodes the same as a single line.
            license = new String(Base64.getMimeDecoder().decode(encodedLicense), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new LicenseNotValidException(e.getMessage());
        }
        // The cast requires the XML root to unmarshal to XmlLicense.
        XmlLicense xmlLicense = (XmlLicense) unmarshaller.unmarshal(new StringReader(license));

        return xmlLicenseMapper.mapToDomain(xmlLicense);
    }
}
