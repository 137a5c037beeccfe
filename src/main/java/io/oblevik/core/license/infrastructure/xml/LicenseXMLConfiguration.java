/*
 * Sets up JAXB reading and writing of license XML: one JAXBContext, built when the class loads,
 * supplies an unmarshaller and a marshaller that writes indented output, both offered as Spring
 * beans next to the mapper between XML and domain licenses.
 */
package io.oblevik.core.license.infrastructure.xml;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;

public class LicenseXMLConfiguration {

  private static final Logger log = LoggerFactory.getLogger(LicenseXMLConfiguration.class);

  private static final JAXBContext context;

  static {
    // A JAXBException here is rethrown unchecked, so loading the class fails with
    // ExceptionInInitializerError and none of the beans below can be created.
    try {
      context = JAXBContext.newInstance(XmlLicense.class);
    } catch (JAXBException e) {
      throw new OblevikRuntimeException("Could not initiate JAXBContext", e);
    }
  }

  @Bean
  Marshaller licenseXmlMarshaller() throws JAXBException {
    Marshaller marshaller = context.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    return marshaller;
  }

  @Bean
  Unmarshaller licenseXmlUnmarshaller() throws JAXBException {
    return context.createUnmarshaller();
  }

  @Bean
  XmlLicenseMapper xmlLicenseMapper() {
    return new XmlLicenseMapper();
  }
}
