/*
 * Exports the domain of each selected profile into a directory tree under the snapshot root.
 * process picks the profiles, from a ProfileFilter or else all known profiles, and the tag filter.
 * For each profile it writes a definition XML, then walks the configuration element tree
 * depth-first, handing all file contents to a single DomainWriter. StartingPathGenerator decides
 * where each element's files go, nesting versioned elements under a regions branch. A JobStopper
 * is polled between profiles, elements and references, and IO failures surface as
 * ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.PathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContainsTagsFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;
import pl.dormezo.mpp.snapshot.model.DomainElementRefModel;
import pl.dormezo.mpp.snapshot.model.DomainElementsModel;
import pl.dormezo.mpp.snapshot.model.DomainModelFactory;
import pl.dormezo.mpp.snapshot.model.DomainTypesModel;

@Service
public class SnapshotExportDomainServiceImpl implements SnapshotExportDomainService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotExportDomainServiceImpl.class);

    public static final String DOMAIN_ROOT_PATH = "/";

    private final DomainExpImpService exportService;
    private final SnapshotExportDomainConfigServiceProvider domainConfigExportServiceProvider;
    private final DomainProfileService profileService;

    /**
     * Created in the constructor rather than injected, so there is one writer per service
     * instance, reused across all process calls.
     */
    private DomainWriter domainWriter;

    @Autowired
    public SnapshotExportDomainServiceImpl(DomainExpImpService exportService,
                                           SnapshotExportDomainConfigServiceProvider domainConfigExportServiceProvider,
                                           DomainProfileService profileService) {
        this.exportService = exportService;
        this.domainConfigExportServiceProvider = domainConfigExportServiceProvider;
        this.profileService = profileService;
        this.domainWriter = new DomainWriter();
    }

    /**
     * Process domain export.
     *
     * @param rootPath             root path
     * @param jobStopper           stopper
     * @return path
     */
    @Override
    public Path process(Path rootPath,
                        ElementConfiguration elementConfiguration,
                        String currentProfileCode,
                        JobStopper jobStopper) {
        // Only IOException is translated; runtime exceptions from the services propagate
        // unchanged.
        try {
            Path domainsPath = PathUtils.createPath(rootPath, SnapshotElement.DOMAIN.getRootDirectory());
            // orElse receives an already evaluated value, so getAllProfileCodes queries every
            // profile even when a ProfileFilter is present. Its result is used only when the
            // filter is absent.
            Collection<String> profilesToExport = elementConfiguration.getConfigurationItem(ProfileFilter.class)
                    .map(ProfileFilter::getProfilesToExport)
                    .orElse(getAllProfileCodes());
            // The config service and tag names are resolved once and shared by all profiles of
            // this run.
            DomainConfigExportService configService = domainConfigExportServiceProvider.getConfigService(elementConfiguration);
            Set<String> tagsFilter = getTagsFilterNames(elementConfiguration);
            for (String profileCode : profilesToExport) {
                // A stop request between profiles returns the domain root normally, with no
                // exception. Profiles already written stay on disk.
                if (jobStopper.isStopped()) {
                    return domainsPath;
                }
                processProfileDomain(domainsPath, profileCode, configService, currentProfileCode, tagsFilter, jobStopper);
            }
            return domainsPath;
        } catch (IOException e) {
            log.error("Error exporting domain snapshot", e);
            throw new ExportSnapshotException("Error exporting domain snapshot", e);
        }
    }

    /**
     * Reduces the ContainsTagsFilter tags to their names. Without that item the result is an empty
     * set, and tags with the same name collapse into one entry.
     */
    private Set<String> getTagsFilterNames(ElementConfiguration elementConfiguration) {
        return elementConfiguration.getConfigurationItem(ContainsTagsFilter.class).map(ContainsTagsFilter::getTags)
                .orElse(Collections.emptySet())
                .stream()
                .map(TagDto::getName)
                .collect(Collectors.toSet());
    }

    private Set<String> getAllProfileCodes() {
        return profileService.getAll().stream()
                .map(DomainProfileDto::getCode)
                .collect(Collectors.toSet());
    }

    /**
     * The order per profile is the profile directory, then the definition, then the configuration.
     * The stopper is not checked before the definition, so a stop arriving mid-profile still lets
     * the definition be written.
     */
    private void processProfileDomain(Path path, String profileCode, DomainConfigExportService configService,
                                      String currentProfileCode, Set<String> tagsFilter, JobStopper jobStopper) throws IOException {
        log.debug("processing snapshot domain for profile {}", profileCode);
        Path profilePath = createProfilePath(path, profileCode);
        processDomainDefinition(profileCode, profilePath, currentProfileCode);
        processDomainConfiguration(profileCode, profilePath, configService, tagsFilter, jobStopper);
    }

    private void processDomainConfiguration(String profileCode, Path profilePath, DomainConfigExportService configService,
                                            Set<String> tagsFilter,
                                            JobStopper jobStopper)
            throws IOException {
        log.debug("creating domain configuration for profile: {}", profileCode);
        // The configuration root path is requested through PathUtils.createPath before the
        // emptiness check, so this also happens for a profile with no elements.
        Path configurationRootPath = createRootConfigurationPath(profilePath);
        DomainElementsModel domainConfiguration = configService.getDomainConfiguration(profileCode, tagsFilter);
        if (!domainConfiguration.isEmpty()) {
            saveConfiguration(configurationRootPath, domainConfiguration, jobStopper);
        }
    }

    private void processDomainDefinition(String profileCode, Path profilePath,
                                         String currentProfileCode) throws IOException {
        log.debug("creating domain definition for profile: {}", profileCode);
        Path rootDefinitionPath = createRootDefinitionPath(profilePath);
        // The types model serves only as an emptiness test. The XML actually written comes from an
        // exporter inside DomainWriter, which receives the export service itself rather than this
        // model.
        DomainTypesModel domainDefinition = getDomainDefinition(profileCode);
        if (!domainDefinition.isEmpty()) {
            saveDefinition(profileCode, rootDefinitionPath, currentProfileCode);
        }
    }

    private Path createProfilePath(Path path, String profileCode) throws IOException {
        return PathUtils.createPath(path, profileCode);
    }

    private void saveDefinition(String profileCode, Path definitionPath,
                                String currentProfileCode) throws IOException {
        domainWriter.writeDefinition(definitionPath, profileCode, exportService, currentProfileCode);
        log.debug("creating domain definition for profile: {} finished", profileCode);
    }

    /**
     * Adds each type from findTypes under its code. When findTypes returns no types nothing is
     * added, and isEmpty then decides whether a definition file is written.
     */
    private DomainTypesModel getDomainDefinition(String profileCode) {
        DomainTypes domainTypes = exportService.findTypes(profileCode);
        DomainTypesModel result = new DomainTypesModel(profileCode);
        for (DomainType domainType : domainTypes.getDomainType()) {
            result.addType(domainType.getCode(), DomainModelFactory.create(domainType));
        }
        return result;
    }

    private void saveConfiguration(Path configurationRootPath, DomainElementsModel domainConfiguration,
                                   JobStopper jobStopper) throws IOException {

        // Root elements and other versions of elements both start with a null parent, so each is
        // placed as a top-level element under the configuration root. Other versions are written
        // only after all root trees are done.
        saveConfigurationTree(configurationRootPath, domainConfiguration.getRootElements(), null, jobStopper);
        saveConfigurationTree(configurationRootPath, domainConfiguration.getOtherVersionsOfElements(), null,
                jobStopper);
        log.debug("creating domain configuration for profile: {} finished", domainConfiguration.getProfileCode());
    }

    private Path createRootConfigurationPath(Path profilePath) throws IOException {
        return PathUtils.createPath(profilePath, SnapshotPath.DOMAIN_CONF.getPath());
    }

    private Path createRootDefinitionPath(Path profilePath) throws IOException {
        return PathUtils.createPath(profilePath, SnapshotPath.DOMAIN_DEF.getPath());
    }

    /**
     * Works depth-first: each element's directory is resolved, its attributes, info and references
     * are written, then its children recurse with the element as parent. A stop request breaks the
     * current loop, and each enclosing level breaks at its next check, so the walk unwinds without
     * writing further elements. The element already in progress still gets its attribute and info
     * files.
     */
    private void saveConfigurationTree(Path parentPath, Collection<DomainElementModel> elements,
                                       DomainElementModel parent, JobStopper jobStopper) throws IOException {
        for (DomainElementModel element : elements) {
            if (jobStopper.isStopped()) {
                break;
            }
            Path elementPath = new StartingPathGenerator(parentPath, element, parent).createStartingPath();
            saveElementAttributes(elementPath, element);
            saveElementInformation(elementPath, element);
            for (DomainElementRefModel reference : element.getReferences()) {
                if (jobStopper.isStopped()) {
                    break;
                }
                saveElementReference(elementPath, reference);
            }
            saveConfigurationTree(elementPath, element.getChildren(), element, jobStopper);
        }
    }

    /**
     * Computes and creates one element's directory relative to its parent's directory, based on
     * the region and version codes of the element and its parent.
     */
    private static class StartingPathGenerator {

        Path parentPath;
        DomainElementModel elementModel;
        DomainElementModel parentModel;

        private Path createStartingPath() throws IOException {
            return PathUtils.createPath(parentPath, getElementCollectionPath());
        }

        /**
         * Both codes are needed; an element with only a region code or only a version code gets
         * the plain collection/code layout.
         */
        private boolean canCreateRegionAndVersionPath() {
            return elementModel.getRegionCode() != null && elementModel.getVersionCode() != null;
        }

        /**
         * True for top-level elements and for parents without a region code; the parent's version
         * code is not consulted.
         */
        private boolean isParentWithoutVersion() {
            return parentModel == null || parentModel.getRegionCode() == null;
        }

        /**
         * Example with parentPath conf, collection C, region R, version V, code E and a blank
         * relative path: a top-level element yields conf/C/<regions dir>/R/V/E. The same element
         * under a parent that has a region code yields C/E. Children of a regioned element
         * therefore nest directly in the parent's directory, with no further regions branch.
         */
        private Path getElementCollectionPath() {
            boolean isRegionAndVersion = isParentWithoutVersion() && canCreateRegionAndVersionPath();
            if (isRegionAndVersion) {
                return Paths.get(buildRelativePath(parentPath, elementModel), elementModel.getCollectionCode(),
                        SnapshotPath.REGIONS.getPath(),
                        elementModel.getRegionCode(), elementModel.getVersionCode(), elementModel.getCode());
            }
            return Paths.get(elementModel.getCollectionCode(), elementModel.getCode());
        }

        /**
         * Starts from the parent path's own string and appends the element's relative path when it
         * is not blank. For example, conf with sub/dir gives conf/sub/dir, while a blank or null
         * relative path leaves conf.
         */
        private String buildRelativePath(Path parentPath, DomainElementModel elementModel) {
            String relativePath = elementModel.getRelativePath();
            if (StringUtils.isBlank(relativePath)) {
                return parentPath.toString();
            }

            Path relativePathResolved = Paths.get(parentPath.toString(), relativePath);
            return relativePathResolved.toString();
        }

        private StartingPathGenerator(Path parentPath, DomainElementModel elementModel,
                                      DomainElementModel parentModel) {
            this.parentPath = parentPath;
            this.elementModel = elementModel;
            this.parentModel = parentModel;
        }
    }

    private void saveElementInformation(Path elementPath, DomainElementModel element) throws IOException {
        log.debug("saving element info for path: {}", elementPath);
        domainWriter.writeElementInformation(elementPath, element);
        log.debug("saving element info for path: {} finished", elementPath);
    }

    private void saveElementAttributes(Path elementPath, DomainElementModel element) throws IOException {
        log.debug("saving element attributes for path: {}", elementPath);
        domainWriter.writeElementAttributes(elementPath, element);
        log.debug("saving element attributes for path: {} finished", elementPath);
    }

    /**
     * Each reference gets its own directory, collection/element, beneath the element directory,
     * and the reference file inside it holds reference.getPath().
     */
    private void saveElementReference(Path elementPath, DomainElementRefModel reference) throws IOException {
        Path referencePath = createReferencePath(elementPath, reference);
        log.debug("saving element reference for path: {}", referencePath);
        domainWriter.writeElementReference(referencePath, reference.getPath());
        log.debug("saving element reference for path: {} finished", referencePath);
    }

    private Path createReferencePath(Path elementPath, DomainElementRefModel reference) throws IOException {
        return PathUtils.createPath(elementPath, getElementCollectionPath(reference.getCollectionCode(), reference.getElementCode()));
    }

    private Path getElementCollectionPath(String collectionCode, String elementCode) {
        return Paths.get(collectionCode, elementCode);
    }
}
