/*
 * Imports one profile directory in two phases. First it sorts the directory entries into a regions
 * directory, a context file and a profile configuration file. Then it imports the profile itself,
 * taking the description from the configuration JSON when that can be read, and only if that
 * import ends OK or SKIP does it go on to import the regions, context and configuration. The
 * classification map is built before importProfile because the description depends on the
 * configuration path. The map also keeps insertion order, so the later imports follow the order of
 * the directory listing.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileConfigurationImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.model.ProfileConfigurationModel;
import pl.dormezo.mpp.snapshot.util.JsonFileUtil;

class ProfileDetailsStep extends Step implements SnapshotProfileImportChainElement<ProfileImportResult> {
    private static final Logger log = LoggerFactory.getLogger(ProfileDetailsStep.class);
    /**
     * An entry is treated as the context file when snapshotFileHelper.isFile matches it against
     * this name.
     */
    private static final String CONTEXT_FILENAME = "context.def";
    private static final String CONFIG_FILENAME = SnapshotPath.PROFILE_CONFIG.getPath();

    private final SnapshotImportProfileService profileService;
    private final ElementConfiguration configuration;
    private final String profileCode;

    ProfileDetailsStep(String profileCode, SnapshotImportProfileService profileService, ElementConfiguration configuration,
                       SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.configuration = configuration;
        this.profileCode = profileCode;
    }

    @Override
    public ProfileImportResult execute(DirectoryStream<Path> stream) {
        // The stream is read once into this map, since a DirectoryStream cannot be iterated a
        // second time for the later phase.
        final Map<ConfigurationElements, Path> configurationElementToElementPathMap = getConfigurationElementToElementPathMap(stream);
        ProfileImportResult profileImportResult = importProfile(configurationElementToElementPathMap);
        // Any other status skips regions, context and configuration, and the profile result is
        // returned as it came from the service.
        if ( profileImportResult.getImportStatus() == GeneralImportStatus.OK
                || profileImportResult.getImportStatus() == GeneralImportStatus.SKIP ) {
            importAdditionalConfigurationFiles(configurationElementToElementPathMap, profileImportResult);
        }
        return profileImportResult;
    }

    private Map<ConfigurationElements, Path> getConfigurationElementToElementPathMap(DirectoryStream<Path> stream) {
        final Map<ConfigurationElements, Path> configurationElementsPathMap = new LinkedHashMap<>();
        // If several entries fall into the same category, the last one overwrites the earlier
        // ones. The region check runs first, so an entry matching it is never tested as a context
        // or configuration file.
        for (Path path : stream) {
            log.debug("resolving path:{}", path);
            if (isRegionDirectory(path)) {
                configurationElementsPathMap.put(ConfigurationElements.REGION, path);
            } else if (isContextFile(path)) {
                configurationElementsPathMap.put(ConfigurationElements.CONTEXT, path);
            } else if (isConfigFile(path)) {
                configurationElementsPathMap.put(ConfigurationElements.PROFILE_CONFIG, path);
            }
        }
        return configurationElementsPathMap;
    }

    private ProfileImportResult importProfile(Map<ConfigurationElements, Path> configurationElementsPathMap) {
        log.debug("Importing profile:{}, import configuration:{}", profileCode, configuration);
        String profileDescription = getProfileDescription(configurationElementsPathMap);
        ProfileImportResult profileImportResult = profileService.importProfile(profileCode, profileDescription, configuration);
        log.debug("Profile:{} import result:{}", profileCode, profileImportResult);
        return profileImportResult;
    }

    private String getProfileDescription(Map<ConfigurationElements, Path> configurationElementsPathMap) {
        // The description is null when there is no configuration file, when it cannot be read, or
        // when the model has no description.
        return getProfileConfigurationModelFromConfigurationPath(configurationElementsPathMap).map(model -> model.getDescription()).orElse(null);
    }

    private Optional<ProfileConfigurationModel> getProfileConfigurationModelFromConfigurationPath(Map<ConfigurationElements, Path> configurationElementsPathMap) {
        Path profileConfigurationPath = configurationElementsPathMap.get(ConfigurationElements.PROFILE_CONFIG);
        if (profileConfigurationPath != null) {
            return tryGetModel(profileConfigurationPath, configurationElementsPathMap);
        }
        return Optional.empty();
    }

    private Optional<ProfileConfigurationModel> tryGetModel(Path profileConfigurationPath, Map<ConfigurationElements, Path> configurationElementsPathMap) {
        try {
            // An IOException only costs the description: the profile is still imported, and the
            // same file is still passed to importProfileConfiguration later.
            return JsonFileUtil.readFile(ProfileConfigurationModel.class, profileConfigurationPath);
        } catch (IOException e) {
            log.error("", e);
            return Optional.empty();
        }
    }

    private void importAdditionalConfigurationFiles(Map<ConfigurationElements, Path> configurationElementsPathMap, ProfileImportResult profileImportResult) {
        // Iteration follows insertion order, so regions, context and configuration are imported in
        // the order their entries appeared in the directory.
        configurationElementsPathMap.forEach((configurationElements, path) -> {
            if (configurationElements == ConfigurationElements.REGION) {
                profileImportResult.addRegionImportResults(importRegions(path));
            } else if (configurationElements == ConfigurationElements.CONTEXT) {
                profileImportResult.setContextImportResult(saveContext(path, profileCode));
            } else if (configurationElements == ConfigurationElements.PROFILE_CONFIG) {
                profileImportResult.setProfileConfigurationImportResult(saveProfileConfiguration(path, profileCode));
            }
        });
    }

    private Collection<RegionImportResult> importRegions(Path path) {
        log.debug("Importing region in profile:{} from path:{}", profileCode, path);
        Collection<RegionImportResult> results;
        try {
            // RegionCodeStep is run through the same wrapper over the regions directory and yields
            // one result per region it handles.
            results = wrapper.wrap(path, new RegionCodeStep(profileCode, profileService, snapshotFileHelper));
        } catch (IOException e) {
            log.error("", e);
            // A failure to open the regions directory is reported as a single ERROR result whose
            // region identifier has the profile code and a null region.
            results = Collections.singletonList(new RegionImportResult(GeneralImportStatus.ERROR, new RegionIdentifier(profileCode, null), e
                    .getMessage()));
        }
        log.debug("import regions in profile:{} ended with results:{}", profileCode, results);
        return results;
    }

    private boolean isRegionDirectory(Path path) {
        return snapshotFileHelper.isDirectory(path, SnapshotPath.REGIONS.getPath());
    }

    private boolean isContextFile(Path path) {
        return snapshotFileHelper.isFile(path, CONTEXT_FILENAME);
    }

    private boolean isConfigFile(Path path) {
        return snapshotFileHelper.isFile(path, CONFIG_FILENAME);
    }

    private ContextImportResult saveContext(Path path, String profileCode) {
        log.debug("saving context from path:{}", path);
        // Delegates to the profile service, so reading the context file and handling its failures
        // happen there, not here.
        ContextImportResult result = profileService.importContext(path, profileCode);
        log.debug("import context in profile:{} ended with result:{}", profileCode, result);
        return result;
    }

    private ProfileConfigurationImportResult saveProfileConfiguration(Path path, String profileCode) {
        log.debug("saving context from path:{}", path);
        // Delegates to the profile service, which reads the configuration file again on its own,
        // separately from the description lookup.
        ProfileConfigurationImportResult result = profileService.importProfileConfiguration(path, profileCode);
        log.debug("import context in profile:{} ended with result:{}", profileCode, result);
        return result;
    }

    /**
     * These are the keys of the classification map; each key holds at most one path per profile
     * directory.
     */
    private enum ConfigurationElements {
        REGION,
        CONTEXT,
        PROFILE_CONFIG
    }
}
