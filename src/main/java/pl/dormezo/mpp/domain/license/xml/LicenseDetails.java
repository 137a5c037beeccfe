/*
 * License data marshalled by JAXB through direct field access, with both dates converted by
 * DateXmlAdapter. Only getters are exposed, so code creates instances through
 * LicenseDetailsBuilder, which checks the required values in build() and then hands itself to the
 * private constructor. JAXB instead uses the public no-argument constructor and fills the fields
 * reflectively, so those builder checks do not run on unmarshalled data.
 */
package pl.dormezo.mpp.domain.license.xml;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@Getter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseDetails implements Serializable {

    @XmlElement(required = true)
    @XmlJavaTypeAdapter(DateXmlAdapter.class)
    private Date validFrom;

    @XmlJavaTypeAdapter(DateXmlAdapter.class)
    private Date validTo;

    @XmlElement(required = true)
    private String licenseNumber;
    @XmlElement(required = true)
    private String licensee;

    private Integer permittedCpuCores;

    private String specialConditions;

    /**
     * Copies the builder's values one for one, with from and to becoming validFrom and validTo.
     * Reached only from build(), after that method's checks have passed.
     */
    private LicenseDetails(LicenseDetailsBuilder builder) {
        this.validFrom = builder.from;
        this.validTo = builder.to;
        this.licenseNumber = builder.licenseNumber;
        this.licensee = builder.licensee;
        this.permittedCpuCores = builder.permittedCpuCores;
        this.specialConditions = builder.specialConditions;
    }

    /**
     * Strings are wrapped in single quotes. A null field appears as the bare word null, for
     * example licensee='null'.
     */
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

    /**
     * Each method stores one value and returns the same builder so calls can be chained. Calling a
     * method again overwrites the earlier value.
     */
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
         * Checks run in order: from, then licenseNumber, then licensee. The first one that fails
         * throws, so later problems are not reported. validTo, permittedCpuCores and
         * specialConditions may stay null.
         */
        public LicenseDetails build() {
            if (from == null) {
                throw new IllegalStateException("validFrom date cannot be null");
            }

            // length() counts UTF-16 code units. For example, "1234567" (7 units) throws,
            // "12345678" passes, and null fails before length() is called.
            if (licenseNumber == null || licenseNumber.length() != 8) {
                throw new IllegalStateException("licenseNumber cannot be null and must contain 8 characters");
            }

            if (licensee == null) {
                throw new IllegalStateException("licensee cannot be null");
            }

            return new LicenseDetails(this);
        }
    }

    public LicenseDetails() {
        // used by JAXB
    }
}
