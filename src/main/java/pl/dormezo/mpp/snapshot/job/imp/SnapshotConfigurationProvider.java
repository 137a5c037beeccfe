/*
 * Single-method contract that builds a configuration for each snapshot element from a source path.
 * It also takes a flag for synchronous running and optional overrides that may be null.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.Map;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ConfigOverwritten;

@FunctionalInterface
public interface SnapshotConfigurationProvider {

    /**
     * The result is keyed by element, so each element gets at most one configuration.
     */
    @NotNull Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(@NotNull Path src,
                                                                                          boolean runSync,
                                                                                          @Nullable ConfigOverwritten configOverwritten);

}
