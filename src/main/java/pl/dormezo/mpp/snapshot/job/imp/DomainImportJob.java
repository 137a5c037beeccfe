/*
 * Imports domain definitions from a snapshot directory, one profile at a time, and folds the
 * per-profile outcomes into a single job status. Each entry directly under rootJobDirectoryPath is
 * treated as a profile. If its XML definition file exists, the definition is read, completed with
 * the elements found by walking the profile's configuration tree, and passed to
 * SnapshotImportDomainService; otherwise the profile is recorded as SKIP. Whether elements missing
 * from the snapshot are deleted is decided once, in the constructor, from the element
 * configuration. Any exception becomes an ERROR result instead of propagating out of the job.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainDefinitionXmlHelper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainDirectoryAnalyzer;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainReaderVisitor;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainReaderVisitorImpl;
import pl.dormezo.mpp.snapshot.job.imp.ImportSnapshotException;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.validator.DomainValidationResult;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.TypeNature;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

class DomainImportJob extends ImportJob {

    private static final Logger log = LoggerFactory.getLogger(DomainImportJob.class);
    /**
     * Level attached to the validation message that globalError builds.
     */
    private static final String DOMAIN_ERROR_LEVEL = "DOMAIN_IMPORT";
    private static final boolean DEFAULT_DELETE_NOT_IN_SNAPSHOT = false;

    private final SnapshotImportDomainService domainService;
    /**
     * Fixed at construction and passed unchanged to the service for every profile.
     */
    private final boolean removeNotInSnapshot;

    DomainImportJob(SnapshotImportDomainService domainService, ElementConfiguration domainConfiguration, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);

        this.domainService = domainService;
        this.removeNotInSnapshot = resolveRemovingElementsFlag(domainConfiguration);
    }

    /**
     * Three outcomes are possible: null configuration gives false, a
     * CanDeleteElementsConfigurationItem gives its isShouldDelete value, and a configuration
     * without that item gives true.
     */
    private boolean resolveRemovingElementsFlag(ElementConfiguration domainConfiguration) {
        // default behavior if no configuration element -> do not remove elements
        if (domainConfiguration == null) {
            return DEFAULT_DELETE_NOT_IN_SNAPSHOT;
        }

        // do remove if no value specified
        return domainConfiguration.getConfigurationItem(CanDeleteElementsConfigurationItem.class)
                .map(CanDeleteElementsConfigurationItem::isShouldDelete)
                .orElse(true);
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.DOMAIN;
    }

    @Override
    public ImportJobResult<DomainImportResult> importElements() {
        try {
            // Any exception, including the unchecked ImportSnapshotException thrown while reading
            // directories or definitions, ends in the catch below. The whole job then reports a
            // single global error and drops the results of profiles that were already imported.
            Map<String, DomainImportResult> resultPerProfile = importDomainPerProfile(removeNotInSnapshot);
            return getDomainImportJobResult(resultPerProfile);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The message is used both as the job message and inside the single "ERROR" map entry,
            // so consumers still receive a per-key result map.
            return new DomainJobResult(GeneralImportStatus.ERROR, e.getMessage(), globalError(e.getMessage()));
        }
    }

    /**
     * Checks run in a fixed order: any warning, then all skipped, then invalid or errored. For
     * example, profile A with a validation warning and profile B with ERROR status yields WARNING.
     * An empty map has no warnings and allMatch on it is true, so a root directory with no
     * profiles yields SKIP.
     */
    private DomainJobResult getDomainImportJobResult(Map<String, DomainImportResult> resultPerProfile) {
        if (wasAnyWarningDuringImport(resultPerProfile.values())) {
            return new DomainJobResult(GeneralImportStatus.WARNING, Messages.message("snapshot.import.domain.warnings"), resultPerProfile);
        } else if (wasAllImportsSkippedDuringImport(resultPerProfile.values())) {
            return new DomainJobResult(GeneralImportStatus.SKIP, Messages.message("snapshot.import.domain.skipped.no.file"), resultPerProfile);
        } else if (wasImportInvalid(resultPerProfile.values()) || wasAnyErrorDuringImport(resultPerProfile.values())) {
            return new DomainJobResult(GeneralImportStatus.ERROR, Messages.message("snapshot.import.domain.notValid"), resultPerProfile);
        }
        // A result with no explicit status; ImportJob.call later runs calculateOverallJobStatus on
        // it.
        DomainJobResult importJobResult = new DomainJobResult();
        importJobResult.addToImportResultsToProfiles(resultPerProfile);
        return importJobResult;
    }

    /**
     * Wraps a failure message in a one-entry map keyed "ERROR", holding an ERROR
     * DomainImportResult whose validation result carries the message at the DOMAIN_IMPORT level.
     */
    private Map<String, DomainImportResult> globalError(String message) {
        DomainValidationResult validationResult = DomainValidationResult.createResultWithMessages(1,
                Sets.newHashSet(new ValidationMessage(DOMAIN_ERROR_LEVEL, message)));
        DomainImportResult result = new DomainImportResult(GeneralImportStatus.ERROR, message);
        result.withValidationResult(validationResult);
        return ImmutableMap.of("ERROR", result);
    }

    /**
     * Results without a validation result are ignored here rather than counted as invalid.
     */
    private boolean wasImportInvalid(Collection<DomainImportResult> results) {
        return results.stream()
            .filter(r -> r.getValidationResult() != null)
            .anyMatch(r -> !r.getValidationResult().isValid());
    }

    private boolean wasAnyErrorDuringImport(Collection<DomainImportResult> results) {
        return results.stream().anyMatch(this::checkIfImportResultHasAnyErrors);
    }

    private boolean wasAnyWarningDuringImport(Collection<DomainImportResult> results) {
        return results.stream().anyMatch(this::checkIfImportResultHasAnyWarnings);
    }

    private boolean checkIfImportResultHasAnyErrors(DomainImportResult result) {
        return result.getImportStatus() == GeneralImportStatus.ERROR;
    }

    private boolean checkIfImportResultHasAnyWarnings(DomainImportResult result) {
        return result.isValidationWarning();
    }

    /**
     * Returns true for an empty collection, which is what makes a profile-less snapshot count as
     * skipped.
     */
    private boolean wasAllImportsSkippedDuringImport(Collection<DomainImportResult> results) {
        return results.stream().allMatch(r -> r.getImportStatus() == GeneralImportStatus.SKIP);
    }

    /**
     * Builds the profile code to result map by iterating the root directory's entries in the order
     * the DirectoryStream returns them. The try-with-resources closes the stream even when a
     * profile import throws.
     */
    private Map<String, DomainImportResult> importDomainPerProfile(boolean removeNotImported) throws IOException {
        Map<String, DomainImportResult> resultPerProfile = new HashMap<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootJobDirectoryPath)) {
            for (Path rootPathForProfile : stream) {
                Path profileDirectory = rootPathForProfile.getFileName();
                // The entry's file name, normalised by PathUtils, is the profile code. It is used
                // as the map key, the definition file name and the service argument, so two
                // entries that normalise to the same code leave only the later result in the map.
                String profileCode = PathUtils.normalizePath(profileDirectory.toString());
                log.debug("importing profile:{}", profileCode);
                DomainImportResult domainImportResult = getDomainImportResult(rootPathForProfile, profileDirectory, profileCode, removeNotImported);
                resultPerProfile.put(profileCode, domainImportResult);
                log.debug("Domain import result: {}", domainImportResult);
            }
        } catch (NotDirectoryException e) {
            throw new ImportSnapshotException("Problem with resolving root path", e);
        }

        return resultPerProfile;
    }

    /**
     * The definition file is looked for at <profile>/<DOMAIN_DEF path>/<code>.xml. If it is
     * present the service's result is returned; if it is absent a SKIP result names the directory
     * and the file name that were expected.
     */
    private DomainImportResult getDomainImportResult(Path rootPathForProfile, Path profileDirectory, String currentProfileCode, boolean removeNotImported) throws IOException {
        if (domainDefinitionFileExists(rootPathForProfile, currentProfileCode)) {
            log.debug("domain definition file for profile:{} exists", currentProfileCode);
            DomainDefinition domainDefinitionXml = buildDomainDefinitionXml(rootPathForProfile, profileDirectory, currentProfileCode);
            return domainService.importDomain(currentProfileCode, domainDefinitionXml, removeNotImported);
        } else {
            log.debug("domain definition file for profile:{} does not exist, skipping import", currentProfileCode);
            return new DomainImportResult(GeneralImportStatus.SKIP,
                    Messages.message("snapshot.import.domain.skipped.no.file.details",
                            createFullPathToDomainDefinitionXmlFile(rootPathForProfile), createDomainDefinitionXmlFile(currentProfileCode)));
        }
    }

    private boolean domainDefinitionFileExists(Path rootPathForProfile, String profileName) {
        return PathUtils.hasFile(createFullPathToDomainDefinitionXmlFile(rootPathForProfile),
                createDomainDefinitionXmlFile(profileName));
    }

    /**
     * The definition must be read before the walk because the visitor's DomainDefinitionXmlHelper
     * wraps it. After the walk, the collected elements replace the definition's domain elements.
     * Only then are missing type natures filled in, so the service always receives a complete
     * definition.
     */
    private DomainDefinition buildDomainDefinitionXml(Path rootPathForProfile, Path profileDirectory, String profileName) throws IOException {
        DomainDefinition domainDefinitionXml = getDomainDefinitionXml(rootPathForProfile, profileName);

        DomainReaderVisitor<Path> visitor = buildDomainFileSystemVisitor(profileDirectory, domainDefinitionXml);
        Path pathToConfiguration = rootPathForProfile.resolve(SnapshotPath.DOMAIN_CONF.getPath());

        log.debug("Path to configuration is: {} and start analyzing this path", pathToConfiguration);
        // Walks the whole profile configuration tree rooted at the DOMAIN_CONF path; the visitor
        // gathers the root domain elements it finds.
        Files.walkFileTree(pathToConfiguration, visitor);

        DomainElements elements = new DomainElements();
        elements.getDomainElement().addAll(visitor.getDomainElements());
        log.debug("Finished walking on domain configuration tree with number of root elements: {}", elements.getDomainElement().size());

        // Replaces any domain elements read from the definition file with those found on disk.
        domainDefinitionXml.setDomainElements(elements);

        // domain types without a nature default to PRODUCT
        domainDefinitionXml.getDomainTypes()
            .getDomainType()
            .stream()
            .filter(domainType -> domainType.getTypeNature() == null)
            .forEach(domainType -> domainType.setTypeNature(TypeNature.PRODUCT));

        return domainDefinitionXml;
    }

    /**
     * Reads <profile>/<DOMAIN_DEF path>/<profileName>.xml through DomainXMLUtils. A read failure
     * becomes an ImportSnapshotException that names the file, and importElements reports it as a
     * global error.
     */
    private DomainDefinition getDomainDefinitionXml(Path rootPathForProfile, String profileName) {
        Path pathToDefinition = createFullPathToDomainDefinitionXmlFile(rootPathForProfile)
                .resolve(createDomainDefinitionXmlFile(profileName));

        try {
            return DomainXMLUtils.getDomainFromZip(pathToDefinition);
        } catch (IOException e) {
            throw new ImportSnapshotException(String.format("Problem with reading definition file: %s", pathToDefinition));
        }
    }

    private Path createFullPathToDomainDefinitionXmlFile(Path rootPathForProfile) {
        return rootPathForProfile.resolve(SnapshotPath.DOMAIN_DEF.getPath());
    }

    /**
     * For example, profile code "retail" maps to "retail.xml".
     */
    private String createDomainDefinitionXmlFile(String profileName) {
        return profileName + ".xml";
    }

    /**
     * A single FileSystemSnapshotHelper is shared by the visitor and its DomainDirectoryAnalyzer,
     * and the visitor is told the profile directory's name.
     */
    private DomainReaderVisitor<Path> buildDomainFileSystemVisitor(Path profileDirectory, DomainDefinition domainDefinitionXml) {
        FileSystemSnapshotHelper fileHelper = new FileSystemSnapshotHelper();
        return new DomainReaderVisitorImpl(fileHelper.getDirectoryName(profileDirectory),
                fileHelper,
                new DomainDefinitionXmlHelper(domainDefinitionXml),
                new DomainDirectoryAnalyzer(fileHelper));
    }
}
