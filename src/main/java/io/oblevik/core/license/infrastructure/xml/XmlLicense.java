/*
 * Root element of the license XML, pairing a signature byte array with the details it covers;
 * Lombok supplies the accessors and the no-argument constructor that JAXB uses to read it back.
 */
package io.oblevik.core.license.infrastructure.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
public class XmlLicense implements Serializable {

  @XmlElement(required = true)
  private byte[]            signature;

  @XmlElement(required = true)
  private XmlLicenseDetails licenseDetails;

  /**
   * Rejects a null signature or null details with IllegalStateException, so objects built here
   * always carry both required elements.
   */
  public XmlLicense(byte[] signature, XmlLicenseDetails licenseDetails) {
    if (signature == null) {
      throw new IllegalStateException("signature cannot be null");
    }
    this.signature = signature;

    if (licenseDetails == null) {
      throw new IllegalStateException("licenseDetails cannot be null");
    }
    this.licenseDetails = licenseDetails;
  }

}
