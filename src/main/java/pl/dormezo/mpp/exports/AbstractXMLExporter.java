/*
 * Base for XML exporters: a subclass fills rootElement in createRootElement, then marshal
 * serializes it with JAXB into an indented string. The root is wrapped in a JAXBElement named by
 * getRootElementName, so the root class needs no root-element annotation of its own.
 */
package pl.dormezo.mpp.exports;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ProgressListener;

public abstract class AbstractXMLExporter<T> {
  private static final Logger log = LoggerFactory.getLogger(AbstractXMLExporter.class);

  protected T rootElement;

  abstract public void createRootElement(ProgressListener progressListener, String profileCode);

  abstract protected Class getRootElementClass();

  abstract protected String getRootElementName();

  abstract public void setCancel();


  public String marshal() throws JAXBException {
    StringWriter stringWriter = new StringWriter();
    // A new JAXBContext is built on every call; the whole resulting XML is also logged at debug
    // level.
    JAXBContext jaxbContext = JAXBContext.newInstance(this.getRootElementClass());
    Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
    jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    JAXBElement<T> root = new JAXBElement(QName.valueOf(this.getRootElementName()), this.getRootElementClass(), this.rootElement);
    jaxbMarshaller.marshal(root, stringWriter);

    String result = stringWriter.toString();
    log.debug(result);
    return result;
  }
}
