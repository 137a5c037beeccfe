/*
 * Writes the files of a domain snapshot: one XML definition file per profile, and for each
 * configuration element a TOML info file, a TOML attributes file and plain reference files. The
 * two TOML converters are built once in the constructor and reused for every element, so one
 * writer serves a whole export run. The export service calls these methods per profile and per
 * element, after resolving the target directories through PathUtils. writeDefinition creates its
 * own file, and writeElementReference creates the reference file when it is missing.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementAttributesWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainElementWrapper;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainSupportedFiles;
import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.DomainXMLExporter;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;

public class DomainWriter {
    private static final Logger log = LoggerFactory.getLogger(DomainWriter.class);

    /**
     * Formatted with the profile code, so profile P1 yields the file name P1.xml.
     */
    private static final String DOMAIN_DEF_FILE_NAME = "%s.xml";

    /**
     * Each converter pairs its own TOML parser with one wrapper class: this one serializes
     * attribute lists, and the next one serializes element information.
     */
    private SnapshotModelConverter<DomainElementAttributesWrapper> attributesConverter;

    private SnapshotModelConverter<DomainElementWrapper> domainElementInfoConverter;

    public DomainWriter() {
        this.attributesConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(),
                DomainElementAttributesWrapper.class);
        this.domainElementInfoConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(),
                DomainElementWrapper.class);
    }

    /**
     * The definition is produced by the domain export service, not taken from a model argument.
     * The exporter builds its root element for currentProfileCode, and its marshalled XML is
     * written UTF-8 encoded to <profileCode>.xml under definitionPath.
     */
    public void writeDefinition(Path definitionPath, String profileCode, DomainExpImpService domainExpImpService,
                                String currentProfileCode) throws IOException {
        Path definitionFile = PathUtils.createFile(definitionPath, String.format(DOMAIN_DEF_FILE_NAME, profileCode));
        DomainXMLExporter exporter = new DomainXMLExporter(domainExpImpService, profileCode, true);
        exporter.createRootElement(new FakeProgressListener(), currentProfileCode);
        // A marshalling failure removes the incomplete file and fails the domain export, and with
        // it the whole snapshot export.
        try {
            Files.write(definitionFile, exporter.marshal().getBytes(StandardCharsets.UTF_8));
        } catch (JAXBException e) {
            Files.deleteIfExists(definitionFile);
            throw new IOException("could not write domain definition for profile " + profileCode, e);
        }
    }

    public void writeElementInformation(Path elementPath, DomainElementModel domainElement) throws IOException {
        Path configurationFile = elementPath.resolve(DomainSupportedFiles.INFO.getFileName());
        domainElementInfoConverter.write(configurationFile,
                new DomainElementWrapper(domainElement.getName(), domainElement.getDescription(),
                        domainElement.getTagsName()));
    }

    /**
     * Sorting both lists by attribute code gives the attributes file a stable order, whatever
     * order the model was filled in. List.sort reorders the returned lists in place, and a null
     * list is skipped and handed to the wrapper as null.
     */
    public void writeElementAttributes(Path elementPath, DomainElementModel domainElement) throws IOException {
        Path configurationFile = elementPath.resolve(DomainSupportedFiles.ATTRIBUTES.getFileName());
        List<DomainAttributeModel> attributes = domainElement.getAttr();
        if (attributes != null) {
            attributes.sort(Comparator.comparing(DomainAttributeModel::getAttributeCode));
        }
        List<DomainAttributeModel> localAttributes = domainElement.getLocalAttr();
        if (localAttributes != null) {
            localAttributes.sort(Comparator.comparing(DomainAttributeModel::getAttributeCode));
        }
        attributesConverter.write(configurationFile,
                new DomainElementAttributesWrapper(attributes, localAttributes), 2);
    }

    /**
     * Package-private and used by the export service in this package. Here elementPath is the
     * directory of one referenced element, and the file holds only the reference path text.
     */
    void writeElementReference(Path elementPath, String referencePath) throws IOException {
        if (!PathUtils.hasFile(elementPath, DomainSupportedFiles.REFERENCE.getFileName())) {
            PathUtils.createFile(elementPath, DomainSupportedFiles.REFERENCE.getFileName());
        }
        Path refFile = elementPath.resolve(DomainSupportedFiles.REFERENCE.getFileName());
        // Files.write with no options truncates an existing file, so a repeated write replaces the
        // earlier path. getBytes() without a charset uses the platform default encoding, unlike
        // the UTF-8 definition file.
        Files.write(refFile, referencePath.getBytes());
    }
}
