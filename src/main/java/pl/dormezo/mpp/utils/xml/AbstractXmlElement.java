package pl.dormezo.mpp.utils.xml;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

public abstract class AbstractXmlElement<T> {

    protected T nodeObject;

    protected void nodeToObject(Node node, Class clazz) throws JAXBException {


        JAXBContext jc = JAXBContext.newInstance(clazz);
        Binder<Node> binder = jc.createBinder();

        // The declared-type overload returns a JAXBElement wrapper, so clazz needs no root-element
        // annotation; the value is unwrapped below.
        JAXBElement<T> jaxbElement = (JAXBElement<T>) binder.unmarshal(node, clazz);
        nodeObject = jaxbElement.getValue();
    }
}
