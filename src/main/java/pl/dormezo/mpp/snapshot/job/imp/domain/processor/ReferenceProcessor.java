/*
 * Turns a reference file into a Reference appended to the wrapped domain element. The file is
 * expected two levels below a collection directory. The grandparent directory name selects the
 * domain type collection for the element's type, and the first line of the file becomes the
 * reference path. The parent directory name must match the code in that path. A missing
 * collection, an empty file or a name mismatch ends with an ImportException before the element is
 * changed.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.processor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.imports.xml.domain.References;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainDefinitionXmlHelper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;

public class ReferenceProcessor {

    private final SnapshotFileHelper snapshotFileHelper;
    private final DomainDefinitionXmlHelper domainDefinitionXmlHelper;

    public ReferenceProcessor(final SnapshotFileHelper snapshotFileHelper,
                              final DomainDefinitionXmlHelper domainDefinitionXmlHelper) {
        this.snapshotFileHelper = snapshotFileHelper;
        this.domainDefinitionXmlHelper = domainDefinitionXmlHelper;
    }

    public void process(final DomainWrapper domainWrapper, final Path file) throws IOException {
        final DomainElement domainElement = domainWrapper.getDomainElement();
        final DomainTypeCollection domainTypeCollection =
                tryToFindDomainTypeCollectionFor(domainWrapper, file, domainElement);
        // Only the first line is read; an empty file yields no reference and fails here.
        final Reference referenceFromFile = readReferenceFromFile(file, domainTypeCollection)
                .orElseThrow(() -> new ImportException(String.format("Path from reference.txt is missing: %s", file)));
        validateReferencePath(referenceFromFile, file);

        // References are created lazily and appended to, so several reference files for one
        // element accumulate in processing order.
        if (domainElement.getReferences() == null) {
            domainElement.setReferences(new References());
        }

        domainElement.getReferences().getReference().add(referenceFromFile);
    }

    private DomainTypeCollection tryToFindDomainTypeCollectionFor(final DomainWrapper domainWrapper,
                                                                  final Path file,
                                                                  final DomainElement domainElement) {
        final DomainType domainType = domainWrapper.getDomainType();
        // For a file at .../coll/elem/file, the first getParent gives elem and the second gives
        // coll, whose directory name is the collection code.
        final Path collectionDir = file.getParent().getParent();
        final String collectionCode = snapshotFileHelper.getDirectoryName(collectionDir);

        final Optional<DomainTypeCollection> domainTypeCollection =
                domainDefinitionXmlHelper.getDomainTypeCollection(domainType, collectionCode);

        return domainTypeCollection.orElseThrow(() -> new ImportException(String.format(
                "Missing domain type collection definition for %s in %s",
                domainElement.getCollectionCode(),
                domainType)));
    }

    private void validateReferencePath(final Reference referenceFromFile, final Path file) {
        String elementReferenceName = snapshotFileHelper.getDirectoryName(file.getParent());
        String elementCodeFromPath = retrieveCode(referenceFromFile.getPath());

        if (!Objects.equals(elementReferenceName, elementCodeFromPath)) {
            throw new ImportException(
                    String.format(
                        "Reference path element: '%s' defined in file is not the same as directory name: '%s'",
                        elementCodeFromPath, elementReferenceName));
        }
    }

    private String retrieveCode(final String fullPath) {
        // Takes the text after the last '[' and cuts it at the next ']'. For "root[A]/item[B12]/"
        // the result is "B12"; with no '[' in the path the result is empty.
        return StringUtils.substringBefore(StringUtils.substringAfterLast(fullPath, "["), "]");
    }

    private Optional<Reference> readReferenceFromFile(final Path file, final DomainTypeCollection domainTypeCollection)
        throws IOException {
        // Files.lines reads the file lazily as UTF-8, and try-with-resources closes it once the
        // first line is taken. A slash is appended to that line before it is stored as the path.
        try (Stream<String> streamLines = Files.lines(file)) {
            return streamLines
                .map(line -> line + "/")
                .map(line -> createReference(domainTypeCollection, line))
                .findFirst();
        }
    }

    private Reference createReference(final DomainTypeCollection domainTypeCollection, final String line) {
        final Reference reference = new Reference();
        // The reference takes its code and type code from the resolved collection, not from the
        // file.
        reference.setCollectionCode(domainTypeCollection.getCode());
        reference.setCollectionTypeCode(domainTypeCollection.getCollectionTypeCode());
        reference.setPath(line);
        return reference;
    }
}
