/*
 * JAXB registry that creates empty Properties and Properties.Property objects for binding the
 * superpack XML.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {

    }

    public Properties createProperties() {
        return new Properties();
    }

    public Properties.Property createPropertiesProperty() {
        return new Properties.Property();
    }


}
