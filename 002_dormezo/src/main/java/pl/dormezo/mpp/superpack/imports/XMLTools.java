package pl.dormezo.mpp.superpack.imports;

import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Writing of pack XML.
 */
public final class XMLTools {
    private static final String PRETTY_PRINT = "format-pretty-print";

    private XMLTools() {
    }

    /**
     * @return the node and all below it as indented XML text
     */
    public static String getXMLAsString(Node node) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
        LSSerializer serializer = ls.createLSSerializer();
        if (serializer.getDomConfig().canSetParameter(PRETTY_PRINT, Boolean.TRUE)) {
            serializer.getDomConfig().setParameter(PRETTY_PRINT, Boolean.TRUE);
        }
        return serializer.writeToString(node);
    }
}
