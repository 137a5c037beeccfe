package pl.dormezo.hyperon.common.external;

import javax.sql.DataSource;

import java.util.Map;

/**
 * Data sources, by code, that parameters with an external source read their rows from.
 */
public interface ExternalDataSourceProvider {

    /**
     * Creates the configured data sources; the studio's own data source serves codes given no url.
     */
    void configure(DataSource studioDataSource);

    Map<String, DataSource> getDataSources();

    boolean hasExternalDataSourceWith(String code);

    /**
     * Whether matcher cells read from external sources are normalized like those stored in the studio.
     */
    boolean isNormalizeMatcherCells();

    /**
     * Closes the data sources created by configure.
     */
    void close();
}
