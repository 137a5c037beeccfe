/*
 * JAXB root element that pairs a signature byte array with the LicenseDetails it belongs to, using
 * field access. Lombok @Data supplies the accessors, equals and hashCode.
 */
package pl.dormezo.mpp.domain.license.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class License implements Serializable {

    @XmlElement(required = true)
    private byte[] signature;

    @XmlElement(required = true)
    private LicenseDetails licenseDetails;

    /**
     * Rejects nulls with IllegalStateException. The signature is checked first, so when both
     * arguments are null the signature message is reported.
     */
    public License(byte[] signature, LicenseDetails licenseDetails) {
        if (signature == null) {
            throw new IllegalStateException("signature cannot be null");
        }
        this.signature = signature;
        if (licenseDetails == null) {
            throw new IllegalStateException("licenseDetails cannot be null");
        }
        this.licenseDetails = licenseDetails;
    }

    public License() {
        // used by JAXB
    }
}
