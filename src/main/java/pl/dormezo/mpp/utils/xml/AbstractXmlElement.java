package pl.dormezo.mpp.utils.xml;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

public abstract class AbstractXmlElement<T> {

    protected T nodeObject;

    protected void nodeToObject(Node node, Class clazz) throws JAXBException {

        // An empty object is set first, so a node that fails to parse leaves the default policies
        // for the error handlers, not null or the previous node's.
        try {
            nodeObject = (T) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JAXBException(e);
        }

        JAXBContext jc = JAXBContext.newInstance(clazz);
        Binder<Node> binder = jc.createBinder();

        // The declared-type overload returns a JAXBElement wrapper, so clazz needs no root-element
        // annotation; the value is unwrapped below.
        JAXBElement<T> jaxbElement = (JAXBElement<T>) binder.unmarshal(node, clazz);
        nodeObject = jaxbElement.getValue();
    }
}
