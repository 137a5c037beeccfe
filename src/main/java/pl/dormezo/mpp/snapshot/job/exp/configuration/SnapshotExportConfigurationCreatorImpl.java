/*
 * Turns a SnapshotConfiguration into a RootConfigModel and writes it into the snapshot directory.
 * createConfigurationFileFor first fixes the shared profile set and build version in a new root
 * model stamped with the current time. It then adds one section for each snapshot element that the
 * configuration holds, and finally hands the model to ConfigFileWriter. Each section builder reads
 * its values through FilterUtils, and an absent element leaves its section null. The returned path
 * is whatever the writer returns, null included.
 */
package pl.dormezo.mpp.snapshot.job.exp.configuration;

import static org.apache.commons.lang3.ObjectUtils.firstNonNull;
import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TEST;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TEST_PACKAGE;
import static pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils.getContainsTagsFilterValues;
import static pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils.getStartWithCodeFilterValues;
import static pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils.isForceDelete;
import static pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils.isRemoveNotInSnapshot;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.job.exp.SnapshotExportConfigurationCreator;

@Service
class SnapshotExportConfigurationCreatorImpl implements SnapshotExportConfigurationCreator {

    private static final Logger log = LoggerFactory.getLogger(SnapshotExportConfigurationCreatorImpl.class);

    /**
     * Does the actual write; its result, possibly null, becomes the result of
     * createConfigurationFileFor.
     */
    private final ConfigFileWriter fileWriter;
    /**
     * Spring resolves this from the oblevik.build.version property. There is no default, so the
     * bean cannot be created when the property is missing.
     */
    private final String oblevikBuildVersion;

    @Autowired
    SnapshotExportConfigurationCreatorImpl(
        ConfigFileWriter fileWriter,
        @Value("${oblevik.build.version}") String oblevikBuildVersion
    ) {
        this.fileWriter = fileWriter;
        this.oblevikBuildVersion = oblevikBuildVersion;
    }

    /**
     * Callers must check the result for null, which means the writer created no file.
     */
    @Override
    public Path createConfigurationFileFor(Path snapshotDirectory, SnapshotConfiguration configuration) {
        log.debug("Creating configuration in {} based on {}", snapshotDirectory, configuration);

        // one profile set for the whole export, taken from the function or else the param configuration
        var profilesToExport = findProfilesToExport(configuration);
        // now() uses the system default time zone, and the model's date format keeps only whole
        // minutes of it.
        var rootConfigModel = RootConfigModel.defaultExportModel(LocalDateTime.now(), profilesToExport, oblevikBuildVersion);

        // FUNCTION and PARAM share one model type and one builder but land in separate fields.
        buildConfigFor(configuration, FUNCTION).ifPresent(rootConfigModel::setFunctions);
        buildConfigFor(configuration, PARAM).ifPresent(rootConfigModel::setParameters);
        buildConfigForDomain(configuration).ifPresent(rootConfigModel::setDomain);
        buildConfigForTest(configuration).ifPresent(rootConfigModel::setTest);
        buildConfigForTestPackage(configuration).ifPresent(rootConfigModel::setTestPackage);

        log.debug("Mapped configuration to {}", rootConfigModel);
        return writeFile(snapshotDirectory, rootConfigModel);
    }

    /**
     * Logs only at debug level, so at higher log levels a failed write shows only as the null
     * return.
     */
    private Path writeFile(Path snapshotDirectory, RootConfigModel rootConfigModel) {
        var createdFile = fileWriter.writeConfig(rootConfigModel, snapshotDirectory);
        if(createdFile == null) {
            log.debug("File was not created, something went wrong");
        } else {
            log.debug("File created under: {}", createdFile);
        }
        return createdFile;
    }

    /**
     * firstNonNull picks the FUNCTION configuration whenever it exists, even if it has no
     * ProfileFilter; in that case PARAM is not consulted and the result is empty. With neither
     * configuration present the result is also empty.
     */
    private static Set<String> findProfilesToExport(SnapshotConfiguration configuration) {
        var foundConfig = firstNonNull(
            configuration.getConfiguration(FUNCTION),
            configuration.getConfiguration(PARAM)
        );
        if (foundConfig == null) return Collections.emptySet();
        // A ProfileFilter whose profile set is null also yields the empty set, because
        // Optional.map turns a null result into an empty Optional.
        return foundConfig.getConfigurationItem(ProfileFilter.class)
            .map(ProfileFilter::getProfilesToExport)
            .orElse(Collections.emptySet());
    }

    /**
     * A configuration that exists yields a model with code prefixes, the remove and force-delete
     * flags, and tag filters; a missing one yields an empty Optional, so the setter is never
     * called.
     */
    private static Optional<FunctionAndParamConfigModel> buildConfigFor(
        SnapshotConfiguration configuration, SnapshotElement element
    ) {
        return Optional.ofNullable(configuration.getConfiguration(element))
            .map(config -> new FunctionAndParamConfigModel(
                getStartWithCodeFilterValues(config),
                isRemoveNotInSnapshot(config),
                isForceDelete(config),
                getContainsTagsFilterValues(config)
            ));
    }

    /**
     * Domain sections carry only the remove flag and tag filters, with no code prefixes and no
     * force delete.
     */
    private static Optional<DomainConfigModel> buildConfigForDomain(SnapshotConfiguration configuration) {
        return Optional.ofNullable(configuration.getConfiguration(DOMAIN))
            .map(config -> new DomainConfigModel(
                    isRemoveNotInSnapshot(config),
                    getContainsTagsFilterValues(config)
                )
            );
    }

    /**
     * Test sections carry the remove flag and code prefixes, with no tags.
     */
    private static Optional<TestConfigModel> buildConfigForTest(SnapshotConfiguration configuration) {
        return Optional.ofNullable(configuration.getConfiguration(TEST))
            .map(config -> new TestConfigModel(
                    isRemoveNotInSnapshot(config),
                    getStartWithCodeFilterValues(config)
                )
            );
    }

    /**
     * Same two values as the test section, read from the TEST_PACKAGE configuration.
     */
    private static Optional<TestPackageConfigModel> buildConfigForTestPackage(SnapshotConfiguration configuration) {
        return Optional.ofNullable(configuration.getConfiguration(TEST_PACKAGE))
            .map(config -> new TestPackageConfigModel(
                    isRemoveNotInSnapshot(config),
                    getStartWithCodeFilterValues(config)
                )
            );
    }

}
