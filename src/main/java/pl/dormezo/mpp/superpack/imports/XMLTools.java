package pl.dormezo.mpp.superpack.imports;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Writing of pack XML.
 */
public final class XMLTools {
    private static final String PRETTY_PRINT = "format-pretty-print";

    private XMLTools() {
    }

    /**
     * @return the node and all below it as indented XML text, declared as UTF-8 (the encoding
     *         it is written and validated in)
     */
    public static String getXMLAsString(Node node) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
        LSSerializer serializer = ls.createLSSerializer();
        if (serializer.getDomConfig().canSetParameter(PRETTY_PRINT, Boolean.TRUE)) {
            serializer.getDomConfig().setParameter(PRETTY_PRINT, Boolean.TRUE);
        }
        LSOutput output = ls.createLSOutput();
        output.setEncoding(StandardCharsets.UTF_8.name());
        StringWriter writer = new StringWriter();
        output.setCharacterStream(writer);
        serializer.write(node, output);
        return writer.toString();
    }
}
