/*
 * Holds the license terms written inside the license element, with dates passed through
 * DateAdapter. JAXB and the mapper fill it through the no-argument constructor and setters, which
 * check nothing, while LicenseDetailsBuilder collects values and validates them in build before
 * calling the private constructor.
 */
package io.oblevik.core.license.infrastructure.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@XmlRootElement(name = "licenseDetails")@XmlAccessorType(XmlAccessType.FIELD)
@Data@NoArgsConstructor(force = true)public class XmlLicenseDetails implements Serializable {
     @XmlElement(required = true)
   @XmlJavaTypeAdapter(DateAdapter.class)    private Date    validFrom;
     /**
      * Unlike validFrom, validTo is not marked required, so a license may omit its end date; the
      * CPU core count and special conditions are optional too.
      */
     @XmlJavaTypeAdapter(DateAdapter.class)    private Date    validTo;
     @XmlElement(required = true)    private String  licenseNumber;
     @XmlElement(required = true)    private String  licensee;
     private Integer permittedCpuCores;    private String  specialConditions;


  /**
   * Copies the builder's fields one by one; reached only through build, after its checks.
   */
  private XmlLicenseDetails(LicenseDetailsBuilder builder) {
    this.validFrom = builder.from;
    this.validTo = builder.to;
    this.licenseNumber = builder.licenseNumber;
    this.licensee = builder.licensee;
    this.permittedCpuCores = builder.permittedCpuCores;
    this.specialConditions = builder.specialConditions;
  }

  @Override
  public String toString() {
    return "LicenseDetails{" +
        "validFrom=" + validFrom +
        ", validTo=" + validTo +
        ", licenseNumber='" + licenseNumber + '\'' +
        ", licensee='" + licensee + '\'' +
        ", permittedCpuCores=" + permittedCpuCores +
        ", specialConditions='" + specialConditions + '\'' +
        '}';
  }

  public static class LicenseDetailsBuilder {
    private Date from;
    private Date to;
    private String licenseNumber;
    private String licensee;
    private Integer permittedCpuCores;
    private String specialConditions;

    public LicenseDetailsBuilder from(Date from) {
      this.from = from;
      return this;
    }

    public LicenseDetailsBuilder to(Date to) {
      this.to = to;
      return this;
    }

    public LicenseDetailsBuilder licenseNumber(String licenseNumber) {
      this.licenseNumber = licenseNumber;
      return this;
    }

    public LicenseDetailsBuilder licensee(String licensee) {
      this.licensee = licensee;
      return this;
    }

    public LicenseDetailsBuilder permittedCpuCores(Integer cores) {
      this.permittedCpuCores = cores;
      return this;
    }

    public LicenseDetailsBuilder specialConditions(String specialConditions) {
      this.specialConditions = specialConditions;
      return this;
    }

    /**
     * Checks only validFrom, licenseNumber and licensee: licenseNumber "AB12CD34" passes, while
     * "AB12" or null throws IllegalStateException; the end date, core count and conditions may
     * stay null.
     */
    public XmlLicenseDetails build() {
      if (from == null) {
        throw new IllegalStateException("validFrom date cannot be null");
      }
      if (licenseNumber == null || licenseNumber.length() != 8) {
        throw new IllegalStateException("licenseNumber cannot be null and must contain 8 characters");
      }
      if (licensee == null) {
        throw new IllegalStateException("licensee cannot be null");
      }
      return new XmlLicenseDetails(this);
    }
  }
}
