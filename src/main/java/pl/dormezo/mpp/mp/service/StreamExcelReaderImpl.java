/*
 * Reads parts of an XLSX package (worksheets, the workbook and the shared strings) as SAX event
 * streams, not as a DOM. Each public method builds its own ContentHandler and hands it to
 * parseStream. parseStream configures a reader that refuses DOCTYPE declarations and external
 * entities and turns SAX or IO failures into a RuntimeException. readSharedStringsTable yields the
 * string array that processStream passes to XlsxSAXHandler, and readSheetName2Ids maps each sheet
 * name to its relationship id.
 */
package pl.dormezo.mpp.mp.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

@Service
public class StreamExcelReaderImpl implements StreamExcelReader {

    private static final Logger log = LoggerFactory.getLogger(StreamExcelReaderImpl.class);

    @Override
    public void processStream(InputStream sheetInputStream, String[] sharedStringsTable, int startRow, ExcelRowHandler onRowHandler) {
        ContentHandler contentHandler = new XlsxSAXHandler(sharedStringsTable, onRowHandler, startRow);
        parseStream(sheetInputStream, contentHandler);
    }

    @Override
    public Map<String, String> readSheetName2Ids(InputStream workbookInputStream) {
        final Map<String, String> nameToSheetIdMap = new HashMap<>();
        ContentHandler contentHandler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // The match is on qName, so only the unprefixed "sheet" element counts. Duplicate
                // sheet names keep the id of the last one.
                if ("sheet".equals(qName)) {
                    nameToSheetIdMap.put(attributes.getValue("name"), attributes.getValue("r:id"));
                }
            }
        };
        parseStream(workbookInputStream, contentHandler);
        return nameToSheetIdMap;
    }

    @Override
    public String[] readSharedStringsTable(InputStream sharedStringsInputStream) {
        final List<String> ssList = new ArrayList<>();
        ContentHandler ch = new DefaultHandler() {
            StringBuilder sb = null;
            // sb exists only between <si> tags, and expectsText is true only after a <t> start
            // tag.
            boolean expectsText = false;

            @Override
            public void characters(char[] ch, int start, int length) {
                // Every <t> inside one <si> appends to the same builder, so rich-text runs
                // <t>Ab</t> and <t>c</t> become "Abc".
                if (expectsText) {
                    sb.append(new String(ch, start, length));
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // Any end tag clears expectsText, so text after a nested element closes inside <t>
                // is not collected.
                expectsText = false;
                if ("si".equals(qName)) {
                    // Entries are added in <si> order, so the array index equals the shared string
                    // index that cells refer to.
                    ssList.add(sb.toString().trim());
                    sb = null;
                }
            }


            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if ("si".equals(qName)) {
                    sb = new StringBuilder();
                } else if ("t".equals(qName)) {
                    expectsText = true;
                }
            }

        };
        parseStream(sharedStringsInputStream, ch);
        return ssList.toArray(new String[]{});
    }

    @Override
    public int countDataRows(InputStream dataSheetInputStream) {
        RowCountHandler rch = new RowCountHandler();
        parseStream(dataSheetInputStream, rch);
        return rch.getRowCount();
    }

    /**
     * Counts worksheet rows that contain at least one <c> cell, then subtracts one for the header
     * row.
     */
    private static class RowCountHandler extends DefaultHandler {

        private int rowCount;
        private boolean isDataRow = false;

        private final Map<Integer, Row> rows = new HashMap<>();

        private int getRowCount() {
            // A header plus three data rows, one of them without cells, gives 3 non-empty rows
            // minus 1 = 2. A sheet with no rows gives -1.
            return (int) rows.values().stream()
                    .filter(row -> !row.empty)
                    .count() - 1;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            // rows is keyed by a sequential counter, not by the r value, so gaps in row numbers do
            // not matter. A non-numeric r throws NumberFormatException, which parseStream does not
            // catch.
            if ("row".equals(name) && attributes.getValue("r") != null && Integer.parseInt(attributes.getValue("r")) >= 1) {
                isDataRow = true;
                rowCount++;
                rows.put(rowCount, new Row(rowCount, true));
            } else if (isDataRow && "c".equals(name) && rows.containsKey(rowCount)) {
                rows.get(rowCount).empty = false;
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            if ("row".equals(name)) {
                // Cells after the row closes are not attributed to it.
                isDataRow = false;
            }
        }

        @Override
        public void startDocument() {
            // Only the counter is reset; a new handler is built for each countDataRows call.
            rowCount = 0;
        }

        private static class Row {
            int nr;
            boolean empty;

            public Row(int nr, boolean empty) {
                this.nr = nr;
                this.empty = empty;
            }
        }
    }

    private void parseStream(InputStream is, ContentHandler contentHandler) {
        try {
            XMLReader reader = createXMLReader();
            reader.setContentHandler(contentHandler);
            // An entity with a non-blank system id aborts parsing. Returning null otherwise leaves
            // resolution to the parser.
            EntityResolver entityResolver = (publicId, systemId) -> {
                log.info("entity resolver: {} {}", publicId, systemId);
                if (StringUtils.isNotBlank(systemId)) {
                    throw new SAXException("not allowed entity, systemId=" + systemId);
                }
                return null;
            };
            reader.setEntityResolver(entityResolver);
            InputSource isource = new InputSource(is);
            reader.parse(isource);
        } catch (SAXException | IOException ex) {
            String msg = "Could not parse XLSX file.";
            log.error(msg, ex);
            // The failure is logged and rethrown unchecked, so callers get a RuntimeException
            // whose cause is the original exception.
            throw new RuntimeException(msg, ex);
        }
    }

    private XMLReader createXMLReader() throws SAXException {
        // The feature names are Xerces ones. A reader that does not recognize one throws a
        // SAXException, which parseStream turns into the RuntimeException, and a document with a
        // DOCTYPE fails to parse.
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return xmlReader;
    }

}
