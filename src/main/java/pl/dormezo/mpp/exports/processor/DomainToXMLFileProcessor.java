/*
 * Writes a domain export to one UTF-8 XML file in a temporary directory. The constructor used
 * decides which DomainXMLExporter is built: the four-argument one targets a profile, optionally
 * narrowed to a product, and the two-argument one sets definitionExport and targets domain
 * definitions. createReportAsFile builds the exporter, lets it build its root element, marshals it
 * to a string and writes the bytes. The file name comes from a prefix, FileName.systime() and the
 * profile and product codes.
 */
package pl.dormezo.mpp.exports.processor;

import javax.xml.bind.JAXBException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.exports.AbstractXMLExporter;
import pl.dormezo.mpp.exports.DomainXMLExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.utils.FileName;

public class DomainToXMLFileProcessor extends AbstractReportToFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(DomainToXMLFileProcessor.class);
    private static final int POSITIONS_NUMBER = 3;
    private static final String UNDERSCORE_CHAR = "_";
    private static final String DOMAIN = "domain_";
    private static final String DOMAIN_DEFINITION = "domain_definition_";
    private DomainExpImpService exportService;
    private String productCode;
    private Integer productId;
    private String profileCode;
    private boolean definitionExport;

    public DomainToXMLFileProcessor(DomainExpImpService exportService, String profileCode, Integer productId,
            String productCode) {
        this.exportService = exportService;
        this.profileCode = profileCode;
        this.productId = productId;
        this.productCode = productCode;
    }

    /**
     * In a definition export productId and productCode stay null, so createExporter reaches the
     * definition branch and the name gets no product part.
     */
    public DomainToXMLFileProcessor(DomainExpImpService exportService, String profileCode) {
        this.exportService = exportService;
        this.profileCode = profileCode;
        this.definitionExport = true;
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener,
            String currentProfileCode) throws IOException {
        log.debug("domain export: creating file for exported domain");

        List<String> createdFiles = new ArrayList<>();
        String filename = formatFileName();
        // xmlExporter is a field of the base class and is replaced on each call. The root element
        // is built for currentProfileCode, while the exporter itself was created for profileCode.
        xmlExporter = createExporter();
        xmlExporter.createRootElement(progressListener, currentProfileCode);

        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
            out.write(xmlExporter.marshal().getBytes(StandardCharsets.UTF_8));
        } catch (JAXBException e) {
            log.error("", e);
            throw new HyperonException(e.getMessage(), e);
        }
        createdFiles.add(filename);
        log.info("domain export: added file: {}", filename);
        return createdFiles;
    }

    /**
     * Formats a new name on each call by calling FileName.systime() again, rather than returning
     * the name created by createReportAsFile.
     */
    @Override
    public String getFileName() {
        return formatFileName();
    }

    private String formatFileName() {
        return String.format("%s%s%s.xml", getPrefix(), FileName.systime(), getSuffix());
    }

    private String getPrefix() {
        return !definitionExport ? DOMAIN : DOMAIN_DEFINITION;
    }

    /**
     * For profile PROF and product P1 the suffix is "_PROF_P1"; with a blank or null product code
     * it is just "_PROF".
     */
    private String getSuffix() {
        StringBuilder suf = new StringBuilder(UNDERSCORE_CHAR);
        suf.append(profileCode);
        if (StringUtils.isNotBlank(productCode)) {
            suf.append(UNDERSCORE_CHAR).append(productCode);
        }
        return suf.toString();
    }

    private AbstractXMLExporter<?> createExporter() {
        // productId is checked first, so a product export wins even if definitionExport were set.
        // With neither set, the plain profile exporter is used.
        if (productId != null) {
            return new DomainXMLExporter(this.exportService, profileCode, productId);
        } else if (definitionExport) {
            return new DomainXMLExporter(this.exportService, profileCode, true);
        } else {
            return new DomainXMLExporter(this.exportService, profileCode);
        }
    }

    /**
     * A fixed count of three progress positions, independent of the domain's size.
     */
    @Override
    public int howManyPositions() {
        return POSITIONS_NUMBER;
    }
}
