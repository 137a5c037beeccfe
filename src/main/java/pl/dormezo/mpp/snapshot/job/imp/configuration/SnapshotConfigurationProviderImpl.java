/*
 * Builds the per-element import settings (function, parameter, domain, test and test package) that
 * a snapshot import runs with. buildConfigurationForElementsFrom either takes fixed defaults or
 * opens the snapshot archive as a zip file system. In the second case it reads the common config
 * file through ConfigFileReader and converts the model, section by section, into
 * ElementConfiguration objects that hold filter and delete items. When a ConfigOverwritten is
 * passed, its sections then replace the delete-related items in place on whichever element entries
 * already exist. The static should/overwrite pairs are called only from overwriteConfig, while the
 * instance methods form the read-and-convert path.
 */
package pl.dormezo.mpp.snapshot.job.imp.configuration;

import com.google.common.collect.Maps;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;

import javax.annotation.Nullable;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.ZipUtils;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanForceDeleteElementConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanSearchWithinParametersMatrixConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContainsTagsFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.snapshot.configuration.imp.ConfigOverwritten;
import pl.dormezo.mpp.snapshot.job.exp.configuration.DomainConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.FunctionAndParamConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.RootConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.TestConfigModel;
import pl.dormezo.mpp.snapshot.job.exp.configuration.TestPackageConfigModel;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotConfigurationProvider;

/**
 * Provides configuration used when importing snapshot.
 */
@Service
public class SnapshotConfigurationProviderImpl implements SnapshotConfigurationProvider {

    private static final Logger log = LoggerFactory.getLogger(SnapshotConfigurationProviderImpl.class);

    /**
     * Delete flag for functions in the default map built when the config file is ignored; like the
     * other defaults below it is false, so every default entry carries a
     * CanDeleteElementsConfigurationItem built from false.
     */
    private static final boolean DEFAULT_FUNCTION_CAN_REMOVE = false;

    private static final boolean DEFAULT_PARAMETERS_CAN_REMOVE = false;

    private static final boolean DEFAULT_DOMAIN_CAN_REMOVE = false;

    private static final boolean DEFAULT_TEST_CAN_REMOVE = false;

    private static final boolean DEFAULT_TEST_PACKAGE_CAN_REMOVE = false;

    /**
     * Force-delete flag that createCanRemoveConfiguration adds only to the default FUNCTION and
     * PARAM entries.
     */
    private static final boolean DEFAULT_FORCE_DELETE = false;

    /**
     * Parses the common config file found inside the snapshot archive into a RootConfigModel; it
     * is used only when considerConfigFile is true.
     */
    private final ConfigFileReader configFileReader;

    /**
     * Public constructor.
     *
     * @param configFileReader {@link ConfigFileReader}
     */
    @Autowired
    public SnapshotConfigurationProviderImpl(ConfigFileReader configFileReader) {
        this.configFileReader = configFileReader;
    }

    /**
     * True only when a parameter entry already exists and the override carries a parameter
     * section; no entry is ever created here, so an override for an element the config file left
     * out is skipped without notice.
     */
    private static boolean shouldOverwriteParameterConfiguration(
            ElementConfiguration configuration,
            ConfigOverwritten configOverwritten
    ) {
        return configuration != null && configOverwritten.parameterConfig() != null;
    }

    /**
     * Replaces the search-within-matrix, delete and force-delete items of the parameter entry with
     * the override values, leaving other items such as the name, tag and profile filters in place.
     * Removal runs first so the override values take the place of those that came from the file or
     * the defaults.
     */
    private static void overwriteParamConfiguration(ElementConfiguration configuration,
                                                    ConfigOverwritten.ParameterConfigOverwritten overwritten
    ) {
        removeDeletedItems(configuration);
        configuration.addConfigurationItem(new CanSearchWithinParametersMatrixConfigurationItem(overwritten.searchWithinParameterMatrix()));
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(overwritten.removeNotInSnapshot()));
        configuration.addConfigurationItem(new CanForceDeleteElementConfigurationItem(overwritten.forceDelete()));
    }

    /**
     * Same existence check as for parameters, applied to the function entry and the override's
     * function section.
     */
    private static boolean shouldOverwriteFunctionConfiguration(ElementConfiguration configuration,
                                                                ConfigOverwritten configOverwritten
    ) {
        return configuration != null && configOverwritten.functionConfig() != null;
    }

    /**
     * Same replacement as for parameters, applied to the function entry: the three items are
     * removed and then re-added from the function section of the override.
     */
    private static void overwriteFunctionConfiguration(ElementConfiguration configuration,
                                                       ConfigOverwritten.FunctionConfigOverwritten functionConfigOverwritten
    ) {
        removeDeletedItems(configuration);
        configuration.addConfigurationItem(new CanSearchWithinParametersMatrixConfigurationItem(functionConfigOverwritten.searchWithinParameterMatrix()));
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(functionConfigOverwritten.removeNotInSnapshot()));
        configuration.addConfigurationItem(new CanForceDeleteElementConfigurationItem(functionConfigOverwritten.forceDelete()));

    }

    /**
     * Requires both an existing DOMAIN entry and a domain section in the override.
     */
    private static boolean shouldOverwriteDomainConfiguration(ElementConfiguration configuration,
                                                              ConfigOverwritten configOverwritten
    ) {
        return configuration != null && configOverwritten.domainConfig() != null;
    }

    /**
     * Domain overrides carry only a remove flag, so only the CanDeleteElementsConfigurationItem is
     * swapped; a ProfileFilter on the domain entry stays.
     */
    private static void overwriteDomainConfiguration(ElementConfiguration configuration,
                                                     ConfigOverwritten.DomainConfigOverwritten configOverwritten
    ) {
        configuration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(configOverwritten.removeNotInSnapshot()));
    }

    /**
     * Requires both an existing TEST entry and a test section in the override.
     */
    private static boolean shouldOverwriteTestConfiguration(ElementConfiguration configuration,
                                                            ConfigOverwritten configOverwritten
    ) {
        return configuration != null && configOverwritten.testConfig() != null;
    }

    /**
     * Swaps only the delete item; the name-prefix filter built from the file stays.
     */
    private static void overwriteTestConfiguration(ElementConfiguration configuration,
                                                   ConfigOverwritten.TestConfigOverwritten configOverwritten
    ) {
        configuration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(configOverwritten.removeNotInSnapshot()));
    }

    /**
     * Requires both an existing TEST_PACKAGE entry and a test package section in the override.
     */
    private static boolean shouldOverwriteTestPackageConfiguration(ElementConfiguration configuration,
                                                                   ConfigOverwritten configOverwritten
    ) {
        return configuration != null && configOverwritten.testPackageConfig() != null;
    }

    /**
     * Swaps only the delete item, in the same way as for tests.
     */
    private static void overwriteTestPackageConfiguration(ElementConfiguration configuration,
                                                          ConfigOverwritten.TestPackageConfigOverwritten configOverwritten
    ) {
        configuration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        configuration.addConfigurationItem(new CanDeleteElementsConfigurationItem(configOverwritten.removeNotInSnapshot()));
    }

    /**
     * Strips the three items that function and parameter overrides set anew; it is used only by
     * those two overwrite methods.
     */
    private static void removeDeletedItems(ElementConfiguration elementConfiguration) {
        elementConfiguration.removeSingleConfigurationItemOfType(CanSearchWithinParametersMatrixConfigurationItem.class);
        elementConfiguration.removeSingleConfigurationItemOfType(CanDeleteElementsConfigurationItem.class);
        elementConfiguration.removeSingleConfigurationItemOfType(CanForceDeleteElementConfigurationItem.class);
    }

    /**
     * The returned map comes from createConfiguration. When an override is given, it is that same
     * map with its entries changed in place by overwriteConfig, not a copy.
     */
    @Override
    public Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(Path path,
                                                                                        boolean considerConfigFile,
                                                                                        @Nullable ConfigOverwritten configOverwritten
    ) {
        Map<SnapshotElement, ElementConfiguration> config = this.createConfiguration(path, considerConfigFile);
        if (configOverwritten != null) {
            return this.overwriteConfig(config, configOverwritten);
        } else {
            return config;
        }
    }

    /**
     * Picks between fixed defaults and the snapshot's config file. If considerConfigFile is false,
     * the result is five default entries. A readable archive containing the config file gives the
     * converted model. A missing config file or an IOException gives an empty map, on which later
     * overrides find no entries and change nothing.
     */
    private Map<SnapshotElement, ElementConfiguration> createConfiguration(Path path, boolean considerConfigFile) {
        if (!considerConfigFile) {
            return this.createDefaultImportConfigurationForElements();
        }
        // The zip file system is closed on leaving the block, so readConfigFile has to finish
        // reading the file before the method returns; an IOException thrown while closing is also
        // caught below, and the empty map is then returned even after a successful read.
        try (FileSystem rootPath = ZipUtils.getZipFileSystem(path)) {
            // Resolves the common config location from the archive root, not from the host file
            // system.
            Path configPath = rootPath.getPath("/", SnapshotPath.COMMON_CONFIG.getPath());
            if (Files.exists(configPath)) {
                RootConfigModel rootConfigModel = configFileReader.readConfigFile(configPath);
                return this.convertConfigModel(rootConfigModel);
            }
        } catch (IOException e) {
            // The failure is only logged; the caller gets an empty map instead of an exception.
            log.error(String.format("Problem with reading path: %s", path), e);
        }
        // Collections.emptyMap() cannot be modified, but overwriteConfig never writes to the map
        // itself and every lookup on it returns null.
        return Collections.emptyMap();
    }

    /**
     * Every element gets a delete item built from false; toMap would throw on a duplicate key,
     * which these five distinct constants cannot produce.
     */
    private Map<SnapshotElement, ElementConfiguration> createDefaultImportConfigurationForElements() {
        return Stream.of(
                createCanRemoveConfiguration(SnapshotElement.FUNCTION, DEFAULT_FUNCTION_CAN_REMOVE),
                createCanRemoveConfiguration(SnapshotElement.PARAM, DEFAULT_PARAMETERS_CAN_REMOVE),
                createCanRemoveConfiguration(SnapshotElement.DOMAIN, DEFAULT_DOMAIN_CAN_REMOVE),
                createCanRemoveConfiguration(SnapshotElement.TEST, DEFAULT_TEST_CAN_REMOVE),
                createCanRemoveConfiguration(SnapshotElement.TEST_PACKAGE, DEFAULT_TEST_PACKAGE_CAN_REMOVE)
        ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Builds one default entry. For example, FUNCTION with false yields CanDelete(false) plus
     * CanForceDelete(false), while DOMAIN with false yields only CanDelete(false), since domain,
     * test and test package entries get no force-delete item.
     */
    private Map.Entry<SnapshotElement, ElementConfiguration> createCanRemoveConfiguration(SnapshotElement element,
                                                                                          boolean canRemove
    ) {
        ElementConfiguration result = new ElementConfiguration();
        result.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(canRemove));
        if (!List.of(SnapshotElement.DOMAIN, SnapshotElement.TEST, SnapshotElement.TEST_PACKAGE).contains(element)) {
            result.addSingleConfigurationItem(new CanForceDeleteElementConfigurationItem(DEFAULT_FORCE_DELETE));
        }
        return Maps.immutableEntry(element, result);
    }

    /**
     * Converts the parsed file into an EnumMap and adds an entry only for sections the file
     * provides, with domain as the one exception handled below. One ProfileFilter and one
     * search-within-matrix item are built once, and the same instances are attached to several
     * entries.
     */
    private Map<SnapshotElement, ElementConfiguration> convertConfigModel(RootConfigModel model) {
        Map<SnapshotElement, ElementConfiguration> configurationMap = new EnumMap<>(SnapshotElement.class);
        Optional<ProfileFilter> profileFilter = this.getProfileFilter(model);
        // The search-within-matrix flag is global in the file, but it is applied to the function
        // and parameter entries only.
        CanSearchWithinParametersMatrixConfigurationItem canSearchWithinMatrixConfig = getCanSearchWitinConfig(model);

        if (model.getFunctions() != null) {
            ElementConfiguration functionsConfig = this.getConfigurationFor(model.getFunctions());
            // A profile filter is attached only when the file lists at least one profile.
            profileFilter.ifPresent(functionsConfig::addSingleConfigurationItem);
            functionsConfig.addSingleConfigurationItem(canSearchWithinMatrixConfig);
            configurationMap.put(SnapshotElement.FUNCTION, functionsConfig);
        }
        if (model.getParameters() != null) {
            ElementConfiguration parametersConfig = this.getConfigurationFor(model.getParameters());
            profileFilter.ifPresent(parametersConfig::addSingleConfigurationItem);
            parametersConfig.addSingleConfigurationItem(canSearchWithinMatrixConfig);
            configurationMap.put(SnapshotElement.PARAM, parametersConfig);
        }
        // Domain also receives the profile filter and gets an entry even without a domain section
        // when profiles are set. For example, profiles {a} with no domain section give a DOMAIN
        // entry that holds just the ProfileFilter and no delete item.
        this.getConfigurationForDomain(model.getDomain(), profileFilter.orElse(null))
            .ifPresent(domainConfig -> configurationMap.put(SnapshotElement.DOMAIN, domainConfig));
        // Test and test package entries get neither the profile filter nor the
        // search-within-matrix item.
        this.getConfigurationForTest(model.getTest())
            .ifPresent(config -> configurationMap.put(SnapshotElement.TEST, config));
        this.getConfigurationForTestPackage(model.getTestPackage())
            .ifPresent(config -> configurationMap.put(SnapshotElement.TEST_PACKAGE, config));

        return configurationMap;
    }

    private CanSearchWithinParametersMatrixConfigurationItem getCanSearchWitinConfig(RootConfigModel model) {
        return new CanSearchWithinParametersMatrixConfigurationItem(model.isSearchWithinParameterMatrix());
    }

    /**
     * A null profile set and an empty one both yield no filter, because CollectionUtils.isEmpty
     * treats them the same.
     */
    private Optional<ProfileFilter> getProfileFilter(RootConfigModel model) {
        Set<String> profiles = model.getProfiles();
        if (!CollectionUtils.isEmpty(profiles)) {
            return Optional.of(new ProfileFilter(profiles));
        }
        return Optional.empty();
    }

    /**
     * Shared by functions and parameters: each entry gets a name-prefix filter, delete and
     * force-delete flags and a tag filter, all passed through as read from the section.
     */
    private ElementConfiguration getConfigurationFor(FunctionAndParamConfigModel model) {
        ElementConfiguration elementConfiguration = new ElementConfiguration();
        elementConfiguration.addSingleConfigurationItem(new StartWithCodeFilter(model.getNameStartsWith()));
        elementConfiguration.addSingleConfigurationItem(new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot()));
        elementConfiguration.addSingleConfigurationItem(new CanForceDeleteElementConfigurationItem(model.isForceDelete()));
        elementConfiguration.addSingleConfigurationItem(new ContainsTagsFilter(model.getContainsTags()));

        return elementConfiguration;
    }

    /**
     * profileFilter may be null here because the caller unwraps the Optional with orElse(null).
     */
    private Optional<ElementConfiguration> getConfigurationForDomain(DomainConfigModel domainConfigModel,
                                                                     ProfileFilter profileFilter
    ) {
        // With neither a domain section nor profiles, the DOMAIN key is left out of the map.
        if (domainConfigModel == null && profileFilter == null) {
            return Optional.empty();
        }
        ElementConfiguration elementConfiguration = new ElementConfiguration();
        // The delete item is added only when the file has a domain section, so a profile-only
        // domain entry carries no remove flag.
        if (domainConfigModel != null) {
            boolean removeNotInSnapshot = domainConfigModel.isRemoveNotInSnapshot();
            elementConfiguration.addConfigurationItem(new CanDeleteElementsConfigurationItem(removeNotInSnapshot));
        }
        if (profileFilter != null) {
            elementConfiguration.addSingleConfigurationItem(profileFilter);
        }
        return Optional.of(elementConfiguration);
    }

    /**
     * Returns empty when the file has no test section, which leaves TEST out of the map; otherwise
     * the entry holds a delete flag and a name-prefix filter.
     */
    private Optional<ElementConfiguration> getConfigurationForTest(TestConfigModel model) {
        if (model == null) {
            return Optional.empty();
        }
        ElementConfiguration elementConfiguration = new ElementConfiguration();
        elementConfiguration.addConfigurationItem(new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot()));
        elementConfiguration.addSingleConfigurationItem(new StartWithCodeFilter(model.getNameStartsWith()));
        return Optional.of(elementConfiguration);
    }

    /**
     * Mirrors getConfigurationForTest for test packages, and returns empty when the section is
     * absent.
     */
    private Optional<ElementConfiguration> getConfigurationForTestPackage(TestPackageConfigModel model) {
        if (model == null) {
            return Optional.empty();
        }
        ElementConfiguration elementConfiguration = new ElementConfiguration();
        elementConfiguration.addConfigurationItem(new CanDeleteElementsConfigurationItem(model.isRemoveNotInSnapshot()));
        elementConfiguration.addSingleConfigurationItem(new StartWithCodeFilter(model.getNameStartsWith()));
        return Optional.of(elementConfiguration);
    }

    /**
     * Applies each override section to its matching existing entry and returns the same map. The
     * order of the five steps does not matter, since each step reads and changes only its own
     * element's entry.
     */
    private Map<SnapshotElement, ElementConfiguration> overwriteConfig(
            Map<SnapshotElement, ElementConfiguration> config,
            ConfigOverwritten configOverwritten
    ) {
        if (shouldOverwriteParameterConfiguration(config.get(SnapshotElement.PARAM), configOverwritten)) {
            overwriteParamConfiguration(config.get(SnapshotElement.PARAM), configOverwritten.parameterConfig());
        }
        if (shouldOverwriteFunctionConfiguration(config.get(SnapshotElement.FUNCTION), configOverwritten)) {
            overwriteFunctionConfiguration(config.get(SnapshotElement.FUNCTION), configOverwritten.functionConfig());
        }
        if (shouldOverwriteDomainConfiguration(config.get(SnapshotElement.DOMAIN), configOverwritten)) {
            overwriteDomainConfiguration(config.get(SnapshotElement.DOMAIN), configOverwritten.domainConfig());
        }
        if (shouldOverwriteTestConfiguration(config.get(SnapshotElement.TEST), configOverwritten)) {
            overwriteTestConfiguration(config.get(SnapshotElement.TEST), configOverwritten.testConfig());
        }
        if (shouldOverwriteTestPackageConfiguration(config.get(SnapshotElement.TEST_PACKAGE), configOverwritten)) {
            overwriteTestPackageConfiguration(config.get(SnapshotElement.TEST_PACKAGE), configOverwritten.testPackageConfig());
        }
        return config;
    }

}
