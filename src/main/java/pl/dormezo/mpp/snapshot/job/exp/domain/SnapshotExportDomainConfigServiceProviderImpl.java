/*
 * Chooses which of two domain configuration export services an export uses, based on the element
 * configuration passed in.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;

/**
 * Picks the session export service when the configuration asks for an export from the session,
 * the full export service otherwise.
 */
@Component
class SnapshotExportDomainConfigServiceProviderImpl implements SnapshotExportDomainConfigServiceProvider {

    private final DomainConfigExportService fullExport;

    private final DomainConfigExportService sessionExport;

    /**
     * The qualifiers bind the beans named fullExport and sessionExport; swapping them would invert
     * the choice made in getConfigService.
     */
    SnapshotExportDomainConfigServiceProviderImpl(@Qualifier("fullExport") DomainConfigExportService fullExport,
                                                  @Qualifier("sessionExport") DomainConfigExportService sessionExport) {
        this.fullExport = fullExport;
        this.sessionExport = sessionExport;
    }

    @Override
    public DomainConfigExportService getConfigService(ElementConfiguration elementConfiguration) {
        // FilterUtils.isSessionExport decides; whenever it returns false, the full export service
        // is used.
        return FilterUtils.isSessionExport(elementConfiguration) ? sessionExport : fullExport;
    }
}
