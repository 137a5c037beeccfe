package pl.dormezo.mpp.utils.xml;

import jakarta.xml.bind.Binder;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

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
